/*
 * Treats both null and "" as empty; a string of spaces is not empty.
 */
package workout.fitness.health.utils

object StringUtils {
    fun isEmpty(text: String?): Boolean = text == null || text.isEmpty()
}
