/*
 * Circular countdown on top of LinearTimer that shows the remaining seconds and forwards ticks and
 * completion to a ViewTimerListener. It also reports one halfway event and a tick for each of the
 * last three seconds to a weakly held CountDownListener. The constructors build an unstarted timer
 * of COUNT_DOWN_TIME seconds. setNewTimer stops the current run, clears the halfway flag and
 * starts a fresh timer, and addTime reuses it to lengthen an active countdown. Pause, stop and
 * resume check the library state first, so a call in the wrong state does nothing or restarts.
 */
package workout.fitness.health.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import io.github.krtkush.lineartimer.LinearTimer
import io.github.krtkush.lineartimer.LinearTimerStates
import io.github.krtkush.lineartimer.LinearTimerView
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import workout.fitness.health.R
import workout.fitness.health.listeners.CountDownListener

class ViewTimer : RelativeLayout, LinearTimer.TimerListener {
            val LOG_TAG = ViewTimer::class.java.simpleName
        var listener: ViewTimerListener? = null
        private var initialTime: Long = 0
        /**
         * Held weakly so the timer does not keep its caller alive; once the referent is collected
         * the events silently stop.
         */
        private var countdownListener: WeakReference<CountDownListener>? = null
        /**
         * Seconds left as of the last tick, or the starting value right after setNewTimer; addTime
         * builds on it.
         */
        var currentValue: Long = 0
        var hasSendHalfEvent = false
        /**
         * Only sizes the placeholder timer built in the constructors; setNewTimer takes its own
         * length.
         */
        var COUNT_DOWN_TIME: Long = 10

        var linearTimer: LinearTimer

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.view_timer, this, true)
        findViewById<LinearTimerView>(R.id.linear_timer).setCircleRadiusInDp(40)
        findViewById<LinearTimerView>(R.id.linear_timer).setStrokeWidthInDp(8)

        linearTimer = LinearTimer.Builder().linearTimerView(findViewById<LinearTimerView>(R.id.linear_timer))
            .duration(COUNT_DOWN_TIME * 1000)
            .timerListener(this)
            .getCountUpdate(3, 1000)
            .build()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_timer, this, true)
        findViewById<LinearTimerView>(R.id.linear_timer).setCircleRadiusInDp(40)
        findViewById<LinearTimerView>(R.id.linear_timer).setStrokeWidthInDp(8)

        linearTimer = LinearTimer.Builder().linearTimerView(findViewById<LinearTimerView>(R.id.linear_timer))
            .duration(COUNT_DOWN_TIME * 1000)
            .timerListener(this)
            .getCountUpdate(3, 1000)
            .build()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_timer, this, true)
        findViewById<LinearTimerView>(R.id.linear_timer).setCircleRadiusInDp(40)
        findViewById<LinearTimerView>(R.id.linear_timer).setStrokeWidthInDp(8)

        linearTimer = LinearTimer.Builder().linearTimerView(findViewById<LinearTimerView>(R.id.linear_timer))
            .duration(COUNT_DOWN_TIME * 1000)
            .timerListener(this)
            .getCountUpdate(3, 1000)
            .build()
    }

    override fun onTimerReset() {
        Log.w(LOG_TAG, "onTimerReset")
    }

    override fun animationComplete() {
        Log.w(LOG_TAG, "animationComplete")
        listener?.onAnimationComplete()
    }


    override fun onDetachedFromWindow() {
        try {
            stopTimer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDetachedFromWindow()
    }

    override fun timerTick(time: Long) {
        // The library reports milliseconds, truncated here to whole seconds, so 4500 ms shows
        // "04".
        currentValue = TimeUnit.MILLISECONDS.toSeconds(time)

        findViewById<TextView>(R.id.time).text = String.format("%02d", currentValue)
        listener?.onTick(currentValue)

        // Half-time is reported once per timer; the last three seconds are reported each tick
        if (!hasSendHalfEvent && currentValue <= initialTime / 2) {
            // The flag is set before notifying so the event fires once per run. With initialTime
            // 15, integer division gives 7, so it fires on the first tick reporting 7 or less.
            hasSendHalfEvent = true
            countdownListener?.get()?.onHalfway()
        }
        // The range is inclusive and excludes zero, so the listener hears 3, 2 and 1, and the end
        // arrives only through animationComplete.
        if (currentValue in 1..3) {
            countdownListener?.get()?.onCountdownTick(currentValue.toInt())
        }
    }

    fun setCountdownListener(listener: CountDownListener?) {
        // Cleared first so that passing null detaches any earlier listener.
        countdownListener = null
        listener?.let {
            countdownListener = WeakReference(listener)
        }
    }

    fun pauseTimer() {
        pauseLinearTimer()
    }

    fun resumeTimer() {
        resumeLinearTimer()
    }

    fun stopTimer() {
        stopLinearTimer()
    }

    fun resetHalfEvent() {
        hasSendHalfEvent = false
    }

    /**
     * Stopping first keeps the old run from ticking into the same view and listeners. Clearing the
     * flag lets the new run report its own halfway point.
     */
    fun setNewTimer(seconds: Long) {

        stopLinearTimer()
        resetHalfEvent()

        currentValue = seconds
        initialTime = seconds

        linearTimer = LinearTimer.Builder().linearTimerView(findViewById<LinearTimerView>(R.id.linear_timer))
            .duration(seconds * 1000)
            .timerListener(this)
            .getCountUpdate(3, 1000)
            .build()


        linearTimer.startTimer()
    }

    /**
     * Only an active timer is extended, by restarting it at currentValue plus time. For example, 8
     * seconds left plus 20 gives a new 28-second run whose halfway point is 14.
     */
    fun addTime(time: Long) {
        if (isActive()) {
            setNewTimer(currentValue + time)
        }
    }

    private fun isActive() : Boolean {
        return linearTimer.getState() == LinearTimerStates.ACTIVE
    }

    private fun isPaused() : Boolean {
        return  linearTimer.getState() == LinearTimerStates.PAUSED
    }

    private fun pauseLinearTimer() {
        if (isActive()) {
            linearTimer.pauseTimer()
        }
    }
    /**
     * A running timer is paused first because the reset below is only issued from the paused
     * state. An idle or finished timer is left as it is.
     */
    private fun stopLinearTimer() {
        pauseLinearTimer()
        if (isPaused()) {
            linearTimer.resetTimer()
        }
    }

    /**
     * Any state other than paused, including a finished timer, restarts the run from its full
     * duration.
     */
    private fun resumeLinearTimer() {
        if (isPaused()) {
            linearTimer.resumeTimer()
        } else {
            linearTimer.restartTimer()
        }
    }

    interface ViewTimerListener {
        fun onAnimationComplete()

        /**
         * Has an empty default, so implementers such as ViewExercisePause need only
         * onAnimationComplete.
         */
        fun onTick(secondsLeft: Long) {}
    }
}
