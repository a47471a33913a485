/*
 * Pairs a catalog ExerciseDTO with its texts and its amount, and tells how much of the exercise is
 * done.
 */
package workout.fitness.health.models

import java.io.Serializable
import kotlin.math.min
import workout.fitness.health.retrofit.models.ExerciseDTO
import workout.fitness.health.retrofit.models.LocalizedFields

/**
 * One exercise of a workout: timed (duration in seconds) or by repetitions.
 */
data class WorkoutExercise(
    val dto: ExerciseDTO,
    val localizedFields: LocalizedFields,
    val duration: Long,
    val repetitions: Int
) : Serializable {
    /**
     * A duration of zero or less marks a repetition exercise. For a 30 s exercise,
     * progressAt(15000) is 15000 / 30000 = 0.5, and progressAt(45000) is capped at 1.0.
     */
    fun isTimeBased(): Boolean = duration > 0

    /**
     * The share done after elapsedMs: a timed exercise by its time, at most 1; a repetition
     * exercise only ends when marked done, so it counts whole.
     */
    fun progressAt(elapsedMs: Long): Double =
        if (isTimeBased()) min(1.0, elapsedMs / (duration * 1000.0)) else 1.0
}
