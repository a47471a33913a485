/*
 * Loads every stored result off the main thread through Repository.fromDatabase and shows each one
 * as a single text row in a plain list. A row's template depends on whether that workout was
 * completed.
 */
package workout.fitness.health.fragments

import android.text.format.DateFormat
import android.widget.ArrayAdapter
import android.widget.ListView
import java.util.Date
import workout.fitness.health.R

/**
 * The stored workouts, newest first: the plan, the date, the time taken and whether it was done
 * to the end.
 */
class StatsFragment : BaseFragment() {
    override fun getLayoutResId(): Int = R.layout.fragment_list

    override fun onLoadData() {
        // Results that arrive after the fragment has lost its context are dropped.
        disposables.add(repository.fromDatabase { it.workoutResultDao().getAll() }.subscribe({ results ->
            val context = context ?: return@subscribe
            val rows = results.map {
                // duration is in milliseconds: 125000 gives 125 s, shown as 2 minutes and 5
                // seconds.
                val seconds = it.duration / 1000
                getString(if (it.completed) R.string.template_stats_completed else R.string.template_stats_partial,
                    it.plan.name, DateFormat.getDateFormat(context).format(Date(it.startTime)), seconds / 60, seconds % 60)
            }
            (findViewCached(R.id.list_view) as ListView).adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, rows)
        }, ErrorLogger))
    }
}
