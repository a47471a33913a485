/*
 * A ProgressBar scaled to 100 steps per exercise; setup sets that scale and the number of
 * exercises already done.
 */
package workout.fitness.health.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The workout's progress: a hundred steps for each exercise, the done ones full and the current
 * one by its share.
 */
class ViewWorkoutProgressIndicator(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs) {
    private var done = 0

    fun setup(count: Int, done: Int) {
        max = count * 100
        setExercisesDone(done)
    }

    fun setExercisesDone(done: Int) {
        this.done = done
        progress = done * 100
    }

    /**
     * current is the seconds done of the current exercise; the bar shows only its percent.
     */
    fun setProgress(current: Int, percent: Int) {
        // With 5 exercises and 2 done, max is 500, and 60 percent of the third gives 200 + 60 =
        // 260. done is kept so that this value adds to the finished part.
        progress = done * 100 + percent
    }
}
