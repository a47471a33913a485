/*
 * Opens each container of the main screen in a started ActivityMain and checks what it shows or
 * stores: the program's days left and block counts, the stats list, the settings form, the
 * reminder alarm with its notification, and the user's own workouts. Data goes in through the
 * app's DAOs and comes out through the views, so each test covers the path from storage to screen.
 */
package workout.fitness.health.fragments

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator
import com.afollestad.materialdialogs.MaterialDialog
import java.util.Calendar
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast
import workout.fitness.health.AppRule
import workout.fitness.health.find
import workout.fitness.health.R
import workout.fitness.health.activities.ActivityMain
import workout.fitness.health.activities.ActivityNavigator.ContainerType
import workout.fitness.health.constants.SettingType
import workout.fitness.health.database.entities.WorkoutResult
import workout.fitness.health.h.SettingsStore
import workout.fitness.health.models.Program
import workout.fitness.health.retrofit.models.WorkoutPlan

@RunWith(RobolectricTestRunner::class)
class ContainersTest {
    @get:Rule
    val rule = AppRule(mainThread = false)

    private lateinit var main: ActivityMain
    private val plan = WorkoutPlan("Full body", "", "", "plan_full_body.json", "normal")

    @Before
    fun start() {
        // setup() runs the activity through create, start and resume; idle() then lets its first
        // loads and fragment transactions finish.
        main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(type: ContainerType) {
        main.navigator!!.switchContainer(type, null)
        idle()
    }

    private fun click(view: View) {
        view.performClick()
        idle()
    }

    private fun type(id: Int, text: String) = main.findViewById<EditText>(id).setText(text)

    /**
     * The insert runs on the calling thread, so the row exists before the screen next reads the
     * table.
     */
    private fun store(result: WorkoutResult) = main.viewModel!!.repository.database.workoutResultDao().insert(result)

    /**
     * Each row is the adapter item's toString(), so the assertions depend on the item's text
     * format.
     */
    private fun rows() = main.findViewById<ListView>(R.id.list_view).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /**
     * Draws the progress indicator into a shadow canvas and returns the first text it draws, which
     * these tests read as the days left.
     */
    private fun daysLeft() = Canvas().also { main.findViewById<CircularProgressIndicator>(R.id.circular_progress).draw(it) }
        .let { shadowOf(it).getDrawnTextEvent(0).text }

    @Test
    fun programStartsItsPlanAndBackShowsTheDaysLeftAndTheBlockCountsStoredSince() {
        click(find(main.window.decorView, "Program")!!)
        // A fresh program shows 30; after one stored result is tied to it by programId, it shows
        // 29.
        assertEquals("30", daysLeft())
        click(main.findViewById(R.id.btn_start))
        val shown = main.navigator!!.currentFragment!!
        assertTrue(shown is WorkoutPlanFragment)
        assertEquals(30, (shown.arguments!!.getSerializable("Program") as Program).days)
        // programId joins the block name and the plan name with a slash, the same form
        // Program.fromBlock gives in RepositoryTest.
        store(WorkoutResult(doubleArrayOf(1.0), longArrayOf(1000), plan, System.currentTimeMillis()).apply { programId = "Beginner/Full body" })
        main.onBackPressed()
        idle()
        assertEquals("29", daysLeft())
        main.onBackPressed()
        idle()
        // Back at the list, the block counts include the result stored above.
        assertTrue(find(main.window.decorView, "Done 1 times")!!.isShown)
    }

    @Test
    fun statsListTheStoredResultsNewestFirst() {
        // Timestamps 1000 and 2000 put Abs first. 61000 ms shows as 1:01 and 5000 ms as 0:05, and
        // the completed flag picks "done" over "stopped early".
        store(WorkoutResult(doubleArrayOf(1.0), longArrayOf(61000), plan, 1000).apply { completed = true })
        store(WorkoutResult(doubleArrayOf(0.5), longArrayOf(5000), plan.copy(name = "Abs"), 2000))
        open(ContainerType.STATS)
        val rows = rows()
        assertTrue(rows.toString(), rows[0].startsWith("Abs") && rows[0].endsWith("0:05, stopped early"))
        assertTrue(rows.toString(), rows[1].startsWith("Full body") && rows[1].endsWith("1:01, done"))
    }

    @Test
    fun settingsStoreTheValuesAndRefuseAnEmptyOne() {
        open(ContainerType.SETTINGS)
        type(R.id.edit_rest_time, "35")
        type(R.id.edit_weight, "70")
        type(R.id.edit_height, "175")
        type(R.id.edit_born_year, "1990")
        click(main.findViewById(R.id.btn_save))
        // A new store reads back what the save wrote.
        val settings = SettingsStore(main)
        assertEquals(35, settings.getIntSetting(SettingType.RestTime.key(), 0))
        // Only the leading 1 is checked, since the daily figure depends on the age and therefore
        // on the current year.
        assertTrue(main.findViewById<TextView>(R.id.txt_calories).text.toString().startsWith("Daily calories: 1"))

        // Clearing one field makes the whole save fail: the weight typed next, 80, is not stored,
        // and 70 stays.
        type(R.id.edit_count_down, "")
        type(R.id.edit_weight, "80")
        click(main.findViewById(R.id.btn_save))
        assertEquals("Please enter a number in every field", ShadowToast.getTextOfLatestToast())
        assertEquals(70.0, SettingsStore.userParams.weight, 0.0)
    }

    @Test
    fun theReminderTimeSetsTheAlarmWhoseReceiverPostsTheNotification() {
        open(ContainerType.NOTIFICATIONS)
        // The hours and minutes are split at the colon; the alarm must land on 7:30 local time.
        type(R.id.edit_reminder_time, "7:30")
        click(main.findViewById(R.id.btn_save))
        val alarm = shadowOf(main.application.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        val time = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(listOf(7, 30), listOf(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)))

        // Sending the alarm's PendingIntent delivers it as the system would, and idle() lets the
        // receiver post the notification.
        alarm.operation!!.send()
        idle()
        val notification = shadowOf(main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(12354)
        val actions = notification.actions.map { shadowOf(it.actionIntent).savedIntent }
        // Both actions start ActivityMain, in this order: settings first, then the delay.
        assertEquals(listOf("FITNESS_ACTION_SETTINGS", "FITNESS_ACTION_DELAY"), actions.map { it.action })
        assertTrue(actions.all { it.component!!.className == ActivityMain::class.java.name })
    }

    @Test
    fun myWorkoutsListAStoredOneAndRunItAndMakingOneIsPremium() {
        main.viewModel!!.repository.database.myWorkoutDao().insert("Mine", listOf("plank", "squats"))
        open(ContainerType.MY_WORKOUTS_LIST)
        assertEquals(listOf("Mine"), rows())
        click(main.findViewById(R.id.btn_new_workout))
        assertTrue((ShadowDialog.getLatestDialog() as MaterialDialog).isShowing)

        // Every media source gets a 300 ms duration so the workout screen's players can be
        // prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        val list = main.findViewById<ListView>(R.id.list_view)
        // Clicking the first row starts the stored workout, whose first exercise id is plank; its
        // title is shown as Plank.
        list.performItemClick(list.getChildAt(0), 0, 0)
        idle()
        assertTrue(main.navigator!!.currentFragment is DoingWorkoutFragment)
        assertEquals("Plank", main.findViewById<TextView>(R.id.txt_exercise_title).text.toString())
    }
}
