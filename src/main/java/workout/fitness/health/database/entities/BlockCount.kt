package workout.fitness.health.database.entities

/**
 * How many results are stored for the plan of that name.
 */
data class BlockCount(val name: String, val count: Int)
