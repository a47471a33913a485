/*
 * Shows a plan's exercises as ViewExerciseForListItem rows and calls the PlanClickListener with
 * the tapped exercise and its position. setItems swaps the items and the plan together and redraws
 * everything; clearItems empties the list but keeps the plan.
 */
package workout.fitness.health.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import workout.fitness.health.models.WorkoutExercise
import workout.fitness.health.retrofit.models.WorkoutPlan
import workout.fitness.health.views.ViewExerciseForListItem

/**
 * The plan's exercises with their time or repetitions; a tap opens the exercise.
 */
class PlanAdapter(
    private val listener: PlanClickListener,
    private var plan: WorkoutPlan,
    private var items: List<WorkoutExercise>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface PlanClickListener {
        fun onItemClicked(model: WorkoutExercise, position: Int)
    }

    fun setItems(items: List<WorkoutExercise>, plan: WorkoutPlan) {
        this.items = items
        this.plan = plan
        notifyDataSetChanged()
    }

    fun clearItems() {
        setItems(emptyList(), plan)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = ViewExerciseForListItem(parent.context, null)
        view.textSize = 20f
        // These values are pixels, not dp.
        view.setPadding(0, 16, 0, 16)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as ViewExerciseForListItem).bind(items[position])
        // The position is captured at bind time. Every change redraws the whole list, so it stays
        // the row's index.
        holder.itemView.setOnClickListener { listener.onItemClicked(items[position], position) }
    }
}
