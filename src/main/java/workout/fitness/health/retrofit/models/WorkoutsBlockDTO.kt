package workout.fitness.health.retrofit.models

/**
 * A named block of plans; opened as a program, it lasts the given number of days.
 */
data class WorkoutsBlockDTO(
    val name: String,
    val days: Int,
    val plans: List<WorkoutPlan>
)
