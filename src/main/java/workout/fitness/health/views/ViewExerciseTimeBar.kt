/*
 * Wraps a ViewTimer from its layout and passes it the setup, pause, resume and stop calls and the
 * countdown listener. As the timer's listener, it turns each tick into seconds done and a percent
 * for the ProgressListener. When the timer ends, it calls the exercise listener's onFinished.
 */
package workout.fitness.health.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import workout.fitness.health.R
import workout.fitness.health.listeners.CountDownListener

/**
 * The countdown of a timed exercise: reports its progress while it runs and onFinished when it
 * runs out.
 */
class ViewExerciseTimeBar(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs), ViewTimer.ViewTimerListener {
    private var listener: ViewExercise.ViewExerciseListener? = null
    private var progressListener: ProgressListener? = null
    /**
     * The seconds given to setNewTimer; each tick's share is measured against this value.
     */
    private var duration: Long = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.view_exercise_time_bar, this, true)
        // timer() looks the ViewTimer up again on each call, so it works only after this inflate.
        timer().listener = this
    }

    private fun timer(): ViewTimer = findViewById(R.id.exercise_timer)

    fun setListener(listener: ViewExercise.ViewExerciseListener?) {
        this.listener = listener
    }

    fun setProgressListener(listener: ProgressListener) {
        progressListener = listener
    }

    fun setIntervalListener(listener: CountDownListener?) {
        timer().setCountdownListener(listener)
    }

    fun setNewTimer(seconds: Long) {
        duration = seconds
        timer().setNewTimer(seconds)
    }

    fun stopTimer() {
        timer().stopTimer()
    }

    fun pauseTimer() {
        timer().pauseTimer()
    }

    fun resumeTimer() {
        timer().resumeTimer()
    }

    override fun onTick(secondsLeft: Long) {
        // With a duration of 30 and 12 seconds left, done is 18 and the percent is 100 * 18 / 30 =
        // 60, using whole-number math.
        val done = duration - secondsLeft
        progressListener?.updateProgress(done.toInt(), (100 * done / duration).toInt())
    }

    override fun onAnimationComplete() {
        listener?.onFinished()
    }

    interface ProgressListener {
        /**
         * current: the seconds done of the exercise; percent: their share of its time.
         */
        fun updateProgress(current: Int, percent: Int)
    }
}
