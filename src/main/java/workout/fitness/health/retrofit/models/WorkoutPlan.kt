/*
 * A serializable plan from the API, with a premium flag taken from its kind.
 */
package workout.fitness.health.retrofit.models

import java.io.Serializable

/**
 * One plan of a block; source names the API file that lists its exercises.
 */
data class WorkoutPlan(
    val name: String,
    val description: String,
    val picture: String,
    val source: String?,
    val kind: String
) : Serializable {
    /**
     * Only an exact match counts: "Premium" or "premium " is not premium.
     */
    val isPremium: Boolean
        get() = kind == "premium"
}
