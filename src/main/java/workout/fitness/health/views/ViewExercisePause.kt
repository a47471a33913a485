/*
 * Rest screen shown between exercises. It previews the next exercise, runs a rest countdown on a
 * ViewTimer, and offers buttons to add time or skip, plus a native ad slot that callers show or
 * hide. showItem binds the preview and restarts the countdown at DEFAULT_REST_TIME. Whether the
 * countdown ends or skip is pressed, the same path stops the timer and reports onSkip to the
 * shared ViewExerciseListener.
 */
package workout.fitness.health.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.RelativeLayout
import com.appodeal.ads.native_ad.views.NativeAdViewAppWall
import workout.fitness.health.R
import workout.fitness.health.utils.ViewUtils
import workout.fitness.health.listeners.CountDownListener
import workout.fitness.health.models.WorkoutExercise

class ViewExercisePause : RelativeLayout, ViewTimer.ViewTimerListener {
            val LOG_TAG = ViewExercisePause::class.java.simpleName
        var listener: ViewExercise.ViewExerciseListener? = null
        /**
         * Rest length in seconds; ViewTimer.setNewTimer multiplies it by 1000 for the library.
         */
        var DEFAULT_REST_TIME: Int = 20
        /**
         * Seconds added per tap. ViewTimer.addTime only extends an active timer, so taps while
         * paused or finished are ignored.
         */
        var INCREASE_TIME: Long = 20
        /**
         * Assigned by showItem; reading it before the first showItem throws
         * UninitializedPropertyAccessException.
         */
        lateinit var item: WorkoutExercise

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.view_exercise_pause, this, true)

        // Registering as the timer listener routes the end of the countdown into
        // onAnimationComplete.
        findViewById<ViewTimer>(R.id.pause_progress_bar).listener = this
        setupButtons()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_exercise_pause, this, true)

        findViewById<ViewTimer>(R.id.pause_progress_bar).listener = this
        setupButtons()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_exercise_pause, this, true)

        findViewById<ViewTimer>(R.id.pause_progress_bar).listener = this
        setupButtons()
    }

    override fun onDetachedFromWindow() {
        try {
            stopTimer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDetachedFromWindow()
    }

    fun getNativeAdView(): NativeAdViewAppWall {
        return findViewById(R.id.view_native_ad)
    }

    fun pauseTimer() {
        findViewById<ViewTimer>(R.id.pause_progress_bar).pauseTimer()
    }

    fun resumeTimer() {
        findViewById<ViewTimer>(R.id.pause_progress_bar).resumeTimer()
    }

    fun setNativeAdVisible(nativeAdVisible: Boolean) {
        findViewById<NativeAdViewAppWall>(R.id.view_native_ad).let {
            ViewUtils.showNativeAd(it, nativeAdVisible)
        }
    }

    fun showItem(item: WorkoutExercise) {
        this.item = item
        findViewById<ViewExerciseForListItem>(R.id.view_next_exercise).bind(item)
        resetTimer()
    }

    fun setCountdownListener(listener: CountDownListener?) {
        findViewById<ViewTimer>(R.id.pause_progress_bar).setCountdownListener(listener)
    }

    private fun resetTimer() {
        findViewById<ViewTimer>(R.id.pause_progress_bar).setNewTimer(DEFAULT_REST_TIME.toLong())
    }

    private fun stopTimer() {
        findViewById<ViewTimer>(R.id.pause_progress_bar).stopTimer()
    }

    private fun setupButtons() {
        findViewById<Button>(R.id.btn_add_time).setOnClickListener {
            findViewById<ViewTimer>(R.id.pause_progress_bar).addTime(INCREASE_TIME)
        }

        // Skip reuses the completion handler, so stopping the timer and notifying the listener
        // happen exactly as when time runs out.
        findViewById<Button>(R.id.btn_skip_pause).setOnClickListener {
            onAnimationComplete()
        }
    }

    override fun onAnimationComplete() {
        stopTimer()
        listener?.onSkip()
    }

}
