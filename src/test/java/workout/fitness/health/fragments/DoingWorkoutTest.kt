/*
 * Runs workouts in DoingWorkoutFragment on a simulated clock and checks the screens, the spoken
 * prompts, the stored results and the rate prompt. idle(seconds) moves the main looper's clock,
 * and because AppRule routes the computation scheduler there, that is what ticks the countdown,
 * exercise and rest timers. open() also reports the shadow speech engine's init as successful
 * itself.
 */
package workout.fitness.health.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import com.androidsx.rateme.RateMeDialog
import workout.fitness.health.AppRule
import workout.fitness.health.R
import workout.fitness.health.activities.ActivityMain
import workout.fitness.health.activities.ActivityNavigator.ContainerType
import workout.fitness.health.database.models.MyWorkout
import workout.fitness.health.h.RateManager
import workout.fitness.health.retrofit.models.WorkoutPlan

@RunWith(RobolectricTestRunner::class)
class DoingWorkoutTest {
    @get:Rule
    val rule = AppRule(mainThread = false)

    private lateinit var main: ActivityMain
    private val abs = WorkoutPlan("Abs", "", "", "plan_abs.json", "normal")

    @Before
    fun start() {
        // Media sources get a duration and English counts as available before the activity exists,
        // so the fragment's players and speech engine find them ready.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        // idle(0) runs everything already due without moving the clock.
        idle(0)
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun open(key: String, value: java.io.Serializable) {
        main.navigator!!.navigate(ContainerType.DOING_WORKOUT, Bundle().apply { putSerializable(key, value) })
        idle(0)
        // Reports the newest speech engine's init as successful, after the fragment has created
        // that engine.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    private fun click(id: Int) {
        main.findViewById<View>(id).performClick()
        idle(0)
    }

    private fun storedResults(): List<String> {
        val rows = ArrayList<String>()
        // Reading the table with SQL keeps the check independent of the DAO and the entity's
        // mapping.
        main.viewModel!!.repository.database.readableDatabase
            .rawQuery("SELECT plan_name, completed FROM workout_results", null).use {
                // completed is read as an int, so rows come out as name:1 or name:0.
                while (it.moveToNext()) rows += it.getString(0) + ":" + it.getInt(1)
            }
        return rows
    }

    @Test
    fun aPlanRunsThroughCountdownBothKindsOfExerciseAndARestToItsResult() {
        open("Workout", abs)
        assertEquals(View.GONE, main.findViewById<View>(R.id.bottom_bar).visibility)
        // Ten seconds of countdown pass, then the 40 s plank; after both, the rest screen shows.
        idle(10)
        idle(40)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.view_pause).visibility)
        click(R.id.btn_skip_pause)
        // Squats is counted in repetitions; btn_done ends it and, because it is the last exercise,
        // ends the workout.
        assertEquals("Squats x15", main.findViewById<TextView>(R.id.txt_exercise_name).text.toString())
        click(R.id.btn_done)

        assertEquals(listOf("Abs:1"), storedResults())
        assertTrue(main.navigator!!.currentFragment is WorkoutResultFragment)
        assertEquals("Exercises done: 2 of 2", main.findViewById<TextView>(R.id.txt_result_exercises).text.toString())
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        // containsAll ignores order and extra lines, so only the presence of each prompt is
        // checked.
        assertTrue(spoken.toString(), spoken.containsAll(listOf("Next exercise: Plank, 40 seconds", "Start: Plank, 40 seconds",
            "Half the time", "3", "2", "1", "Have a rest", "Next exercise: Squats, 15 times",
            "Rest on your forearms and toes and keep your body in a straight line.")))
    }

    @Test
    fun thePreviewPausesTheExerciseAndLeavingAfterItStoresOnePartialResult() {
        open("Workout", abs)
        click(R.id.btn_skip)
        click(R.id.btn_question)
        // The preview is open for the whole 40 s and the exercise screen stays up, so the exercise
        // timer is held while the preview shows.
        idle(40)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.view_exercise).visibility)
        ShadowDialog.getLatestDialog().dismiss()
        // After the preview closes, the remaining time runs out and the rest screen follows.
        idle(40)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.view_pause).visibility)
        val doing = main.navigator!!.currentFragment as DoingWorkoutFragment
        // Leaving mid-workout stores one result marked not completed, and both sound players end
        // in the END state.
        main.onBackPressed()
        idle(1)
        assertEquals(listOf("Abs:0"), storedResults())
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(doing.startSound).state)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(doing.finishSound).state)
    }

    @Test
    fun aCustomWorkoutTakesItsExercisesFromTheCatalog() {
        // The stored ids are looked up in the exercise catalog, which supplies the shown names
        // and, for push-ups, 10 repetitions.
        open("MyWorkout", MyWorkout(MyWorkout.Workout(1, "Mine"), listOf("push_ups", "plank")))
        assertEquals("Push-ups", main.findViewById<TextView>(R.id.txt_exercise_title).text.toString())
        click(R.id.btn_skip)
        assertEquals("Push-ups x10", main.findViewById<TextView>(R.id.txt_exercise_name).text.toString())
    }

    @Test
    fun theThirdFinishedWorkoutOffersTheRatePromptUntilRatedNotWhenClosedWithTheCross() {
        // Counting two earlier workouts makes this one the third.
        RateManager.get(main).incrementDoneWorkouts()
        RateManager.get(main).incrementDoneWorkouts()
        open("Workout", abs)
        click(R.id.btn_skip)
        idle(40)
        click(R.id.btn_skip_pause)
        click(R.id.btn_done)
        // The prompt is found by its tag on the activity's fragment manager.
        val prompt = main.fragmentManager.findFragmentByTag("plain-dialog") as RateMeDialog
        (prompt.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(0)
        // The negative button leaves the prompt due, so it can be shown again at once.
        assertTrue(RateManager.get(main).shouldShowRateDialog())
        main.showRateDialog()
        idle(0)
        val again = main.fragmentManager.findFragmentByTag("plain-dialog") as RateMeDialog
        (again.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(0)
        // The positive button marks the app rated, after which the prompt is no longer due.
        assertFalse(RateManager.get(main).shouldShowRateDialog())
    }
}
