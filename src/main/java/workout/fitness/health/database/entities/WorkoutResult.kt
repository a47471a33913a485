/*
 * Being Serializable, a result can be put in a Bundle with its plan. duration sums the
 * per-exercise times, so 30000 and 45000 ms make 75000.
 */
package workout.fitness.health.database.entities

import java.io.Serializable
import workout.fitness.health.retrofit.models.WorkoutPlan

/**
 * A workout done: the progress and the time (ms) of each exercise, by index.
 */
class WorkoutResult(
    val progress: DoubleArray,
    val elapsed: LongArray,
    val plan: WorkoutPlan,
    val startTime: Long
) : Serializable {
    var completed: Boolean = false
    var programId: String? = null

    val duration: Long
        get() = elapsed.sum()
}
