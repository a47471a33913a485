/*
 * Both classes are Serializable, so MyWorkoutsFragment can pass a workout in a Bundle to the
 * workout screen.
 */
package workout.fitness.health.database.models

import java.io.Serializable

/**
 * A workout the user made: its name and the ids of its catalog exercises, in order.
 */
class MyWorkout(val workout: Workout, val exerciseIds: List<String>) : Serializable {
    class Workout(val id: Long, val name: String) : Serializable
}
