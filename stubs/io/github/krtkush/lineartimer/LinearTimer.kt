// Stand-in for the LinearTimer library (io.github.krtkush.lineartimer), which no registry here serves:
// a small replacement written from this app's calls.
package io.github.krtkush.lineartimer

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * A countdown on the main looper: while active it ticks with the milliseconds left every
 * interval, draws the time left on its view and ends in animationComplete. Each next tick is set
 * at an absolute time, a whole interval from the start or the last resume, so the time that the
 * listener takes in a tick does not add up.
 */
class LinearTimer private constructor(
    private val view: LinearTimerView?,
    private val duration: Long,
    private val listener: TimerListener?,
    private val interval: Long
) {
    private val handler = Handler(Looper.getMainLooper())
    private var elapsedBefore = 0L
    private var startedAt = 0L
    private var state = LinearTimerStates.INITIALIZED
    private val tick = object : Runnable {
        override fun run() {
            val left = maxOf(0L, duration - elapsedBefore - (SystemClock.uptimeMillis() - startedAt))
            view?.setTimeLeft(if (duration > 0) left.toFloat() / duration else 0f)
            listener?.timerTick(left)
            if (left == 0L) {
                state = LinearTimerStates.FINISHED
                listener?.animationComplete()
            } else {
                val next = ((SystemClock.uptimeMillis() - startedAt) / interval + 1) * interval
                handler.postAtTime(this, startedAt + minOf(next, duration - elapsedBefore))
            }
        }
    }

    fun getState(): LinearTimerStates = state

    fun startTimer() {
        if (state == LinearTimerStates.INITIALIZED) run(0)
    }

    fun restartTimer() {
        handler.removeCallbacks(tick)
        run(0)
    }

    fun pauseTimer() {
        if (state != LinearTimerStates.ACTIVE) return
        handler.removeCallbacks(tick)
        elapsedBefore += SystemClock.uptimeMillis() - startedAt
        state = LinearTimerStates.PAUSED
    }

    fun resumeTimer() {
        if (state == LinearTimerStates.PAUSED) run(elapsedBefore)
    }

    fun resetTimer() {
        handler.removeCallbacks(tick)
        elapsedBefore = 0
        state = LinearTimerStates.INITIALIZED
        view?.setTimeLeft(1f)
        listener?.onTimerReset()
    }

    private fun run(elapsed: Long) {
        elapsedBefore = elapsed
        startedAt = SystemClock.uptimeMillis()
        state = LinearTimerStates.ACTIVE
        tick.run()
    }

    interface TimerListener {
        fun animationComplete()

        fun timerTick(tickUpdateInMillis: Long)

        fun onTimerReset()
    }

    class Builder {
        private var view: LinearTimerView? = null
        private var duration = 0L
        private var listener: TimerListener? = null
        private var interval = 1000L

        fun linearTimerView(view: LinearTimerView) = apply { this.view = view }

        fun duration(duration: Long) = apply { this.duration = duration }

        fun timerListener(listener: TimerListener) = apply { this.listener = listener }

        /**
         * countType is the kind of count the ticks give; this replacement counts down only.
         */
        fun getCountUpdate(countType: Int, interval: Long) = apply { this.interval = interval }

        fun build() = LinearTimer(view, duration, listener, interval)
    }
}
