/*
 * Sets its own text from a WorkoutExercise in bind.
 */
package workout.fitness.health.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import workout.fitness.health.R
import workout.fitness.health.models.WorkoutExercise

/**
 * Names an exercise with its time or repetitions, as the next one on the rest screen.
 */
class ViewExerciseForListItem(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun bind(item: WorkoutExercise) {
        // isTimeBased picks the seconds template when the duration is above zero and the
        // repetitions template otherwise. The amount follows the name after a single space.
        val amount = if (item.isTimeBased()) context.getString(R.string.template_seconds, item.duration)
        else context.getString(R.string.template_repetitions_multiplier, item.repetitions)
        text = item.localizedFields.localizedName + " " + amount
    }
}
