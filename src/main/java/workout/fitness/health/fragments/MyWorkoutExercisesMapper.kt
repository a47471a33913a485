/*
 * An Rx Function applied to a catalog stream. Each of the workout's ids is matched against the
 * exercises' dto ids in the catalog. Ids missing from the catalog are logged under the fragment's
 * class name and left out, so the result can be shorter than the id list, and an id listed twice
 * gives its exercise twice.
 */
package workout.fitness.health.fragments

import android.util.Log
import io.reactivex.functions.Function
import workout.fitness.health.database.models.MyWorkout
import workout.fitness.health.models.WorkoutExercise

/**
 * Picks a custom workout's exercises from the catalog, in the workout's order.
 */
class MyWorkoutExercisesMapper(private val myWorkout: MyWorkout, private val fragment: BaseFragment) :
    Function<List<WorkoutExercise>, List<WorkoutExercise>> {

    override fun apply(catalog: List<WorkoutExercise>): List<WorkoutExercise> {
        return myWorkout.exerciseIds.mapNotNull { id ->
            catalog.find { it.dto.id == id } ?: null.also { Log.w(fragment.javaClass.simpleName, "No exercise $id") }
        }
    }
}
