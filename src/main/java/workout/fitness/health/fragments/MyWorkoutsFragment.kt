/*
 * Loads the workouts from the database into a plain ListView by name and keeps the list, so a
 * tapped row finds its workout by position. Creating a workout takes three steps: a purchase
 * check, a multi-choice dialog over the exercise catalog, then a name dialog. A save reloads the
 * list. A KEY_CREATE argument opens creation once on the first load and is then removed.
 */
package workout.fitness.health.fragments

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import io.reactivex.android.schedulers.AndroidSchedulers
import workout.fitness.health.R
import workout.fitness.health.activities.ActivityNavigator
import workout.fitness.health.database.models.MyWorkout

/**
 * The user's workouts: a tap runs one; a new one (premium) is made from exercises picked from the
 * catalog and a name.
 */
class MyWorkoutsFragment : BaseFragment() {
    /**
     * In the same order as the ListView's rows, so a row's position indexes it.
     */
    private var workouts: List<MyWorkout> = emptyList()

    override fun getLayoutResId(): Int = R.layout.fragment_my_workouts

    override fun bindListeners() {
        // Both views must be in the layout; a missing one throws here.
        findViewCached(R.id.btn_new_workout)!!.setOnClickListener { createWorkout() }
        (findViewCached(R.id.list_view) as ListView).setOnItemClickListener { _, _, position, _ ->
            navigator?.navigate(ActivityNavigator.ContainerType.DOING_WORKOUT,
                Bundle().apply { putSerializable("MyWorkout", workouts[position]) })
        }
    }

    override fun onLoadData() {
        // Each load replaces the whole adapter, not just its items.
        disposables.add(repository.fromDatabase { it.myWorkoutDao().getAll() }.subscribe({
            workouts = it
            (findViewCached(R.id.list_view) as ListView).adapter =
                ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, it.map { workout -> workout.workout.name })
        }, ErrorLogger))
        if (arguments?.getBoolean(WorkoutsBundles.KEY_CREATE) == true) {
            // Removed so that a later onLoadData, such as the reload after a save, does not open
            // creation again.
            arguments!!.remove(WorkoutsBundles.KEY_CREATE)
            createWorkout()
        }
    }

    private fun createWorkout() {
        // Without a subscription the purchase dialog is offered instead and nothing is created.
        if (!isPurchased()) {
            showPurchaseDialog()
            return
        }
        disposables.add(repository.getExerciseCatalog().observeOn(AndroidSchedulers.mainThread())
            .subscribe({ catalog ->
                MaterialDialog(requireContext()).title(R.string.my_workout_exercises)
                    .listItemsMultiChoice(items = catalog.map { it.localizedFields.localizedName }) { _, indices, _ ->
                        askName(indices.map { catalog[it].dto.id })
                    }
                    .positiveButton(R.string.button_titles_next)
                    .show()
            }, ErrorLogger))
    }

    private fun askName(exerciseIds: List<String>) {
        val nameView = EditText(requireContext())
        MaterialDialog(requireContext()).title(R.string.my_workout_name).customView(view = nameView)
            .positiveButton(R.string.button_titles_save) {
                val name = nameView.text.toString().trim()
                // An empty name or no chosen exercise saves nothing and only shows a message.
                if (name.isEmpty() || exerciseIds.isEmpty()) {
                    showMessage(getString(R.string.error_my_workout))
                } else {
                    // After the insert, onLoadData reads the whole list again.
                    disposables.add(repository.fromDatabase { db -> db.myWorkoutDao().insert(name, exerciseIds) }
                        .subscribe({ onLoadData() }, ErrorLogger))
                }
            }
            .show()
    }
}
