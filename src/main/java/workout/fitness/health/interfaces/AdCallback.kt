/*
 * A single-method listener for the close of a full-screen ad.
 */
package workout.fitness.health.interfaces

/**
 * Told when a full-screen ad has closed.
 */
interface AdCallback {
    fun onAdClosed()
}
