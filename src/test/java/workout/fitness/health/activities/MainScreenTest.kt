/*
 * Drives the main activity through its bottom tabs, plan rows, the calories and purchase dialogs,
 * a failed plan load and the intents that notifications send. Each action is followed by idle(),
 * which runs what the action posted to the main looper; with AppRule(mainThread = false) that
 * includes the computation scheduler's tasks, and io work has already finished synchronously.
 * Dialogs are read back through ShadowDialog, which holds the one created last.
 */
package workout.fitness.health.activities

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.checkbox.getCheckBoxPrompt
import com.ashokvarma.bottomnavigation.BottomNavigationBar
import io.reactivex.Single
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import workout.fitness.health.R
import workout.fitness.health.AppRule
import workout.fitness.health.find
import workout.fitness.health.activities.ActivityNavigator.ContainerType
import workout.fitness.health.fragments.WorkoutPlanFragment
import workout.fitness.health.h.SettingsStore
import workout.fitness.health.repository.Repository
import workout.fitness.health.retrofit.ApiService
import workout.fitness.health.retrofit.models.WorkoutPlan

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val schedulers = AppRule(mainThread = false)
    /**
     * source names the asset the plan's exercises load from; the tests open this plan by
     * navigating to it directly rather than through a row.
     */
    private val abs = WorkoutPlan("Abs", "", "", "plan_abs.json", "normal")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(intent: Intent? = null): ActivityMain {
        val main = Robolectric.buildActivity(ActivityMain::class.java, intent).setup().get()
        idle()
        return main
    }

    private fun clickRow(main: ActivityMain, text: String) {
        // The test finds the label and then climbs to the RecyclerView's direct child, because the
        // row's own click listener is what reacts. A missing label fails on !!.
        var view = find(main.window.decorView, text)!!
        while (view.parent !is RecyclerView) view = view.parent as View
        view.performClick()
        idle()
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    @Test
    fun tabsSwitchContainersOnceAndBackAtTheRootFinishes() {
        val main = start()
        val bar = main.findViewById<BottomNavigationBar>(R.id.bottom_bar)
        val tabs = bar.findViewById<ViewGroup>(com.ashokvarma.bottomnavigation.R.id.bottom_navigation_bar_item_container)
        // Clicking the tabs out of order makes each step a real switch away from another tab;
        // every container must come up at its root and be visible.
        for (tab in listOf(2, 4, 1, 3, 0)) {
            tabs.getChildAt(tab).performClick()
            idle()
            val shown = main.navigator!!.currentFragment
            assertEquals(tab, bar.currentSelectedPosition)
            assertTrue(main.navigator!!.isAtRoot())
            assertTrue(shown!!.isVisible)
        }
        main.navigator!!.navigate(ContainerType.WORKOUT_PLAN, WorkoutPlanFragment.createPlanArguments(abs))
        idle()
        // -1 means this container has no tab of its own.
        assertEquals(-1, ContainerType.WORKOUT_PLAN.tabPosition())
        assertFalse(main.navigator!!.isAtRoot())
        // The first back press pops the plan; only a back press at the root finishes the activity.
        main.onBackPressed()
        idle()
        assertTrue(main.navigator!!.isAtRoot())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun plansOpenFreeOrAskForThePurchaseAndTheCaloriesDialogComesFirst() {
        val main = start()
        // A premium row must not open a plan; a dialog shows instead, and btn_add_off raises one
        // too.
        clickRow(main, "Hard (premium)")
        assertTrue(latestDialog().isShowing)
        latestDialog().dismiss()
        main.findViewById<View>(R.id.btn_add_off).performClick()
        assertTrue(latestDialog().isShowing)
        latestDialog().dismiss()

        clickRow(main, "Full body")
        val dialog = latestDialog()
        // Ticking the checkbox and then pressing the negative button must still open the plan and
        // must stop the calories prompt from being due.
        dialog.getCheckBoxPrompt().isChecked = true
        dialog.getActionButton(WhichButton.NEGATIVE).performClick()
        idle()
        assertTrue(main.navigator!!.currentFragment is WorkoutPlanFragment)
        assertFalse(SettingsStore.shouldShowUserParamsDialog)
        main.onBackPressed()
        idle()
        clickRow(main, "Abs")
        // The latest dialog is still the calories one, so no dialog was built for the second plan.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertTrue(main.navigator!!.currentFragment is WorkoutPlanFragment)
    }

    @Test
    fun aPlanWhoseLoadingFailedLoadsOnRetry() {
        val main = start()
        val repository = main.viewModel!!.repository
        // api is private, so the test swaps it by reflection for a delegate that fails the first
        // getExercises call and forwards every other call.
        val api = Repository::class.java.getDeclaredField("api").apply { isAccessible = true }
        val real = api.get(repository) as ApiService
        var failures = 1
        api.set(repository, object : ApiService by real {
            override fun getExercises(source: String?) =
                if (failures-- > 0) Single.error(IOException("offline")) else real.getExercises(source)
        })
        main.navigator!!.navigate(ContainerType.WORKOUT_PLAN, WorkoutPlanFragment.createPlanArguments(abs))
        idle()
        val list = main.navigator!!.currentFragment!!.requireView().findViewById<RecyclerView>(R.id.list_view)
        // Nothing is listed after the failure; the error dialog's positive button retries, and the
        // plan's two exercises arrive.
        assertEquals(0, list.adapter!!.itemCount)
        latestDialog().getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun notificationIntentsOpenTheReminderPostponeItOrScheduleIt() {
        val main = start()
        val notifications = main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val alarms = shadowOf(main.application.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // The test posts a notification under 12354 so the assertion below can show that the
        // settings intent cancels it.
        notifications.notify(12354, Notification())
        main.handleIntent(Intent("FITNESS_ACTION_SETTINGS"))
        idle()
        // Index 3 is the tab the settings intent selects.
        assertEquals(3, main.findViewById<BottomNavigationBar>(R.id.bottom_bar).currentSelectedPosition)
        assertEquals(0, shadowOf(notifications).size())

        val before = System.currentTimeMillis()
        main.handleIntent(Intent("FITNESS_ACTION_DELAY"))
        // 3 590 000 to 3 610 000 ms is one hour, with ten seconds of slack either way.
        assertTrue(alarms.nextScheduledAlarm!!.triggerAtTime - before in 3_590_000L..3_610_000L)

        // A plain main intent is expected to schedule the reminder for 19:00 local time.
        main.handleIntent(Intent(Intent.ACTION_MAIN))
        val minutes = java.util.Calendar.getInstance().apply { timeInMillis = alarms.nextScheduledAlarm!!.triggerAtTime }
        assertEquals(19 * 60, minutes.get(java.util.Calendar.HOUR_OF_DAY) * 60 + minutes.get(java.util.Calendar.MINUTE))
    }
}
