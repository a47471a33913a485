/*
 * Two values only, MALE and FEMALE, with nothing else kept with them.
 */
package workout.fitness.health.c

enum class Gender {
    MALE,
    FEMALE
}
