/*
 * Builds a serializable program from a block and one of its plans.
 */
package workout.fitness.health.models

import java.io.Serializable
import workout.fitness.health.retrofit.models.WorkoutPlan
import workout.fitness.health.retrofit.models.WorkoutsBlockDTO

/**
 * A plan followed day by day for its block's days; results stored with it carry its id.
 */
data class Program(val id: String, val plan: WorkoutPlan, val days: Int) : Serializable {
    companion object {
        /**
         * The id joins both names with a slash, so block "Core" and plan "Abs" give "Core/Abs".
         * ProgramFragment counts stored days by this id.
         */
        fun fromBlock(block: WorkoutsBlockDTO, plan: WorkoutPlan): Program {
            return Program(block.name + "/" + plan.name, plan, block.days)
        }
    }
}
