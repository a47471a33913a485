/*
 * Flattens blocks into RecyclerView rows. A row without a plan is the block's header, a row with
 * one is a plan item, and the view type follows from that. setItems and setBlockCounts each
 * replace their data and redraw the whole list. Clicks reach the BlockClickListener with the plan,
 * and the program button also passes its block.
 */
package workout.fitness.health.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import workout.fitness.health.R
import workout.fitness.health.retrofit.models.WorkoutPlan
import workout.fitness.health.retrofit.models.WorkoutsBlockDTO

/**
 * Each block's name, then its plans with how often each was done; a plan opens its details, its
 * program button the plan as the block's program.
 */
class BlockAdapter(private val listener: BlockClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Blocks A with plans p1 and p2, and B with none, give (A, null), (A, p1), (A, p2), (B, null).
     */
    private var rows: List<Pair<WorkoutsBlockDTO, WorkoutPlan?>> = emptyList()
    /**
     * Done counts keyed by plan name.
     */
    private var blockCounts: Map<String, Int> = emptyMap()

    interface BlockClickListener {
        fun openBlock(model: WorkoutPlan, block: WorkoutsBlockDTO)

        fun showPlanDetails(model: WorkoutPlan)
    }

    fun setItems(blocks: List<WorkoutsBlockDTO>) {
        rows = blocks.flatMap { block -> listOf(block to null) + block.plans.map { block to it } }
        notifyDataSetChanged()
    }

    fun setBlockCounts(blockCounts: Map<String, Int>) {
        this.blockCounts = blockCounts
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    /**
     * 0 for a header and 1 for a plan. onCreateViewHolder builds a bare TextView for 0 and the
     * item layout for 1.
     */
    override fun getItemViewType(position: Int): Int = if (rows[position].second == null) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = if (viewType == 0) TextView(parent.context).apply { textSize = 22f }
        else LayoutInflater.from(parent.context).inflate(R.layout.item_plan, parent, false)
        // Anonymous holder: views are looked up on each bind and nothing is cached.
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header rows only get their text and no click listener.
        val (block, plan) = rows[position]
        val view = holder.itemView
        if (plan == null) {
            (view as TextView).text = block.name
            return
        }
        val context = view.context
        view.findViewById<TextView>(R.id.txt_plan_name).text =
            if (plan.isPremium) context.getString(R.string.template_premium_plan, plan.name) else plan.name
        view.findViewById<TextView>(R.id.txt_done_count).text =
            context.getString(R.string.template_done_count, blockCounts[plan.name] ?: 0)
        // Listeners are set again on each bind, so a recycled view calls back with its current
        // plan.
        view.setOnClickListener { listener.showPlanDetails(plan) }
        view.findViewById<Button>(R.id.btn_program).setOnClickListener { listener.openBlock(plan, block) }
    }
}
