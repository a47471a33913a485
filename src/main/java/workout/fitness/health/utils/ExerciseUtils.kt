/*
 * Emptiness and bounds checks for lists; isEmpty also accepts null.
 */
package workout.fitness.health.utils

object ExerciseUtils {
    fun isEmpty(list: List<*>?): Boolean = list == null || list.isEmpty()

    /**
     * For size 3, indices 0 to 2 are in range; -1 and 3 are not.
     */
    fun isIndexOutOfRange(list: List<*>, index: Int): Boolean = index < 0 || index >= list.size
}
