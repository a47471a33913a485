// Stand-in for the LinearTimer library (io.github.krtkush.lineartimer), which no registry here serves:
// a small replacement written from this app's calls.
package io.github.krtkush.lineartimer

enum class LinearTimerStates {
    INITIALIZED,
    ACTIVE,
    PAUSED,
    FINISHED
}
