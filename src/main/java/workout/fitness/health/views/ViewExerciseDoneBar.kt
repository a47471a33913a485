/*
 * Inflates the done-bar layout into itself, wires the done button to the listener's onFinished,
 * and shows the exercise's place in the workout.
 */
package workout.fitness.health.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import workout.fitness.health.R

/**
 * The bar of a repetition exercise: its place in the workout and the button that marks it done.
 */
class ViewExerciseDoneBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var listener: ViewExercise.ViewExerciseListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_exercise_done_bar, this, true)
        // Clicks before setListener is called, or after it is given null, do nothing.
        findViewById<Button>(R.id.btn_done).setOnClickListener { listener?.onFinished() }
    }

    fun setListener(listener: ViewExercise.ViewExerciseListener?) {
        this.listener = listener
    }

    /**
     * index counts from 0, so index 2 of 8 shows as place 3 of 8.
     */
    fun setProgress(index: Int, count: Int) {
        findViewById<TextView>(R.id.txt_exercise_place).text =
            context.getString(R.string.template_exercise_place, index + 1, count)
    }
}
