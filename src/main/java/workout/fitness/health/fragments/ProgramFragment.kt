/*
 * Shows one Program, shows how many of its days have stored results, and starts its plan. The
 * Program arrives serialized in the "param1" argument and must be there, or readArguments throws.
 * The day count is queried again whenever the fragment is shown after being hidden.
 */
package workout.fitness.health.fragments

import android.os.Bundle
import android.widget.TextView
import workout.fitness.health.R
import workout.fitness.health.activities.ActivityNavigator
import workout.fitness.health.models.Program
import workout.fitness.health.views.ViewDaysLeftProgress

/**
 * A block's plan as a program: the days left of it, and its start.
 */
class ProgramFragment : BaseFragment() {
    private lateinit var program: Program

    override fun getLayoutResId(): Int = R.layout.fragment_program

    override fun readArguments(bundle: Bundle?) {
        program = bundle!!.getSerializable("param1") as Program
    }

    override fun setupViews() {
        (findViewCached(R.id.txt_program_name) as TextView).text = program.id
    }

    override fun bindListeners() {
        findViewCached(R.id.btn_start)!!.setOnClickListener {
            navigator?.navigate(ActivityNavigator.ContainerType.WORKOUT_PLAN,
                WorkoutPlanFragment.createArguments(program.plan, program))
        }
    }

    override fun onLoadData() {
        // The query counts by program.id, the block/plan key built in Program.fromBlock, and the
        // view gets that count out of program.days. The subscription is held in disposables.
        disposables.add(repository.fromDatabase { it.workoutResultDao().countProgramDays(program.id) }
            .subscribe({ (findViewCached(R.id.view_days_left) as ViewDaysLeftProgress).setProgress(it, program.days) }, ErrorLogger))
    }

    // Back shows the program again with the days stored since.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) onLoadData()
    }
}
