/*
 * Drives the app's custom views under Robolectric, where idle moves the main looper's clock
 * forward so that timers and their listeners fire at once. Listener callbacks append to events,
 * and each test checks the order of that list; JUnit builds a new instance for every test, so the
 * list always starts empty. Both WorkoutExercise values share one ExerciseDTO: timed has 3 as its
 * third argument and finishes after three seconds, and reps has 15 as its fourth and shows as
 * "Squats x15".
 */
package workout.fitness.health.views

import android.graphics.Canvas
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator
import io.reactivex.disposables.CompositeDisposable
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import workout.fitness.health.R
import workout.fitness.health.AppRule
import workout.fitness.health.listeners.CountDownListener
import workout.fitness.health.models.WorkoutExercise
import workout.fitness.health.retrofit.models.ExerciseDTO
import workout.fitness.health.retrofit.models.LocalizedFields

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    @get:Rule
    val schedulers = AppRule()

    private val context = RuntimeEnvironment.getApplication()
    private val dto = ExerciseDTO("squats", "images/squats_male.png", "images/squats_female.png", "https://example.org/v")
    private val timed = WorkoutExercise(dto, LocalizedFields("Plank", null), 3, 0)
    private val reps = WorkoutExercise(dto, LocalizedFields("Squats", null), 0, 15)
    private val events = ArrayList<String>()
    private val exerciseListener = object : ViewExercise.ViewExerciseListener {
        override fun onFinished() { events += "finished" }
        override fun onPause() { events += "pause" }
        override fun onSkip() { events += "skip" }
        override fun onPreviousExercise() { events += "previous" }
    }

    /**
     * idleFor runs every main-looper task that falls due within the given seconds.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun timerCountsDownReportsHalfwayOnceAndTheLastSecondsAndExtendsOnlyWhenActive() {
        val timer = ViewTimer(context)
        val countdown = object : CountDownListener {
            override fun onHalfway() { events += "half" }
            override fun onCountdownTick(seconds: Int) { events += "$seconds" }
        }
        timer.setCountdownListener(countdown)
        timer.listener = object : ViewTimer.ViewTimerListener {
            override fun onAnimationComplete() { events += "done" }
        }
        timer.setNewTimer(10)
        idle(10)
        // Over ten seconds, halfway is heard once, ticks arrive only for the last three seconds,
        // and done comes last.
        assertEquals(listOf("half", "3", "2", "1", "done"), events)
        assertEquals("00", timer.findViewById<TextView>(R.id.time).text.toString())

        timer.setNewTimer(10)
        idle(4)
        timer.addTime(20)
        // Four of the ten seconds have passed, leaving 6, and adding 20 while the timer is active
        // gives 26.
        assertEquals(26, timer.currentValue)
        timer.pauseTimer()
        timer.addTime(20)
        // While paused, addTime changes nothing, so the value stays at 26.
        assertEquals(26, timer.currentValue)
    }

    @Test
    fun exerciseBindsBothKindsAndFinishesPastTheEnd() {
        val view = ViewExercise(context)
        view.listener = exerciseListener
        view.setData(mutableListOf(timed, reps))

        view.bindExercise(0, CompositeDisposable())
        // A timed exercise shows the time bar and hides the done bar.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.time_bar).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.done_bar).visibility)
        assertEquals("Plank", view.findViewById<TextView>(R.id.txt_exercise_name).text.toString())
        idle(3)
        // The three seconds run out and finished is heard once.
        assertEquals(listOf("finished"), events)

        view.bindExercise(1, CompositeDisposable())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.done_bar).visibility)
        val title = view.findViewById<TextView>(R.id.txt_exercise_name).text as Spanned
        assertEquals("Squats x15", title.toString())
        val span = title.getSpans(0, title.length, ForegroundColorSpan::class.java).single()
        // The count follows a space and is coloured from the x. "Squats " is seven characters
        // long, so the span starts at index 7.
        assertEquals(7, title.getSpanStart(span))
        // The place is one-based: index 1 of two items shows "2 / 2".
        assertEquals("2 / 2", view.findViewById<TextView>(R.id.txt_exercise_place).text.toString())
        view.findViewById<Button>(R.id.btn_done).performClick()

        view.bindExercise(2, CompositeDisposable())
        // Index 2 lies past the end of the two-item list, yet binding it still reports finished,
        // which is the third entry.
        assertEquals(listOf("finished", "finished", "finished"), events)
    }

    @Test
    fun pauseRestartsAtItsRestTimeAndEndsInSkip() {
        val pause = ViewExercisePause(context)
        // It is set before showItem, so the rest timer starts from 5 seconds.
        pause.DEFAULT_REST_TIME = 5
        pause.listener = exerciseListener
        val timer = pause.findViewById<ViewTimer>(R.id.pause_progress_bar)
        pause.showItem(reps)
        assertEquals("Squats x15", pause.findViewById<TextView>(R.id.view_next_exercise).text.toString())
        idle(3)
        assertEquals(2, timer.currentValue)
        pause.showItem(reps)
        // After three of five seconds, 2 remain; showing the item again starts the timer over at 5
        // instead of going on.
        assertEquals(5, timer.currentValue)

        pause.findViewById<Button>(R.id.btn_skip_pause).performClick()
        assertEquals(listOf("skip"), events)
        pause.showItem(reps)
        idle(5)
        // Letting all five seconds run out also ends in skip.
        assertEquals(listOf("skip", "skip"), events)
    }

    @Test
    fun daysLeftShowsMaxMinusProgress() {
        val view = ViewDaysLeftProgress(context)
        view.setProgress(12, 30)
        val canvas = Canvas()
        view.findViewById<CircularProgressIndicator>(R.id.circular_progress).draw(canvas)
        // A progress of 12 out of 30 shows 30 - 12 = 18. The Robolectric canvas shadow records
        // each drawText call, and this is the first one.
        assertEquals("18", shadowOf(canvas).getDrawnTextEvent(0).text)
    }
}
