package workout.fitness.health.utils

object ExerciseUtils {
    fun isIndexOutOfRange(list: List<*>, index: Int): Boolean = index < 0 || index >= list.size
}
