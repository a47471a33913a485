/*
 * Shows the summary of one finished workout from three serialized arguments that newInstance sets:
 * the WorkoutResult, the WorkoutPlan and an optional MyWorkout. readArguments takes the result,
 * and setupViews reads the other two and fills the texts. The done button returns to the workouts
 * container.
 */
package workout.fitness.health.fragments

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import workout.fitness.health.R
import workout.fitness.health.activities.ActivityNavigator
import workout.fitness.health.database.entities.WorkoutResult
import workout.fitness.health.database.models.MyWorkout
import workout.fitness.health.retrofit.models.WorkoutPlan

/**
 * The finished workout: its name, the exercises done and the time taken; offers the rate prompt
 * and leads back to the plans.
 */
class WorkoutResultFragment : BaseFragment() {
    private lateinit var result: WorkoutResult

    override fun getLayoutResId(): Int = R.layout.fragment_workout_result

    override fun readArguments(bundle: Bundle?) {
        result = bundle!!.getSerializable(KEY_RESULT) as WorkoutResult
    }

    override fun setupViews() {
        val myWorkout = arguments!!.getSerializable(KEY_MY_WORKOUT) as MyWorkout?
        val plan = arguments!!.getSerializable(KEY_PLAN) as WorkoutPlan
        // The user's own workout name wins when a MyWorkout was passed; otherwise the plan name is
        // shown. The view may be absent from the layout, so it is looked up with a safe call.
        findViewCached(R.id.txt_result_name)?.let { (it as TextView).text = myWorkout?.workout?.name ?: plan.name }
        (findViewCached(R.id.txt_result_exercises) as TextView).text = getString(R.string.template_result_exercises,
            result.progress.count { it > 0 }, result.progress.size)
        // Exercises done are the progress entries above zero, so entries 1, 1, 0, 0 count 2 of 4.
        // The duration is in milliseconds, so 95000 shows as 1:35.
        val seconds = result.duration / 1000
        (findViewCached(R.id.txt_result_time) as TextView).text =
            getString(R.string.template_result_time, seconds / 60, seconds % 60)
        // Asks the host's workoutView, if there is one, to offer the rate prompt whenever
        // setupViews runs.
        workoutView?.showRateDialog()
    }

    override fun bindListeners() {
        (findViewCached(R.id.btn_result_done) as Button).setOnClickListener {
            navigator?.switchContainer(ActivityNavigator.ContainerType.WORKOUTS, null)
        }
    }

    companion object {
        /**
         * These keys tie newInstance to readArguments and setupViews, so a change must be made on
         * both sides.
         */
        private const val KEY_RESULT = "Result"
        private const val KEY_PLAN = "Workout"
        private const val KEY_MY_WORKOUT = "MyWorkout"

        fun newInstance(result: WorkoutResult, plan: WorkoutPlan, myWorkout: MyWorkout?): WorkoutResultFragment {
            val fragment = WorkoutResultFragment()
            fragment.arguments = Bundle().apply {
                putSerializable(KEY_RESULT, result)
                putSerializable(KEY_PLAN, plan)
                // A null myWorkout is stored as null and read back as null in setupViews.
                putSerializable(KEY_MY_WORKOUT, myWorkout)
            }
            return fragment
        }
    }
}
