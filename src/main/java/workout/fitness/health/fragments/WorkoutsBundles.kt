/*
 * Holds the create flag's key and a builder that always sets the flag to true.
 */
package workout.fitness.health.fragments

import android.os.Bundle

object WorkoutsBundles {
    const val KEY_CREATE = "create"

    /**
     * Opens the user's workouts at the making of a new one.
     */
    fun createBundle(): Bundle = Bundle().apply { putBoolean(KEY_CREATE, true) }
}
