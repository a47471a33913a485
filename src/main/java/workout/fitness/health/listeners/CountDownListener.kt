/*
 * ViewExerciseTimeBar hands an implementation to its timer through setIntervalListener.
 */
package workout.fitness.health.listeners

/**
 * Told by a countdown when half its time is left, and at each of its last three seconds.
 */
interface CountDownListener {
    fun onHalfway()

    fun onCountdownTick(seconds: Int)
}
