/*
 * Launches the splash screen as the launcher would and checks that a key is made on the first
 * start and kept on later ones. It then advances the main looper to pin when the splash hands over
 * to the main screen. The intent the splash started is fed into a new main activity, whose visible
 * texts are printed and checked.
 */
package workout.fitness.health.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import workout.fitness.health.AppRule
import workout.fitness.health.h.PasswordStore

/**
 * The app's start, as the launcher starts it; prints what the main screen then shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val schedulers = AppRule(mainThread = false)

    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    @Test
    fun splashStoresTheKeyOnceThenOpensTheMainScreenWithTheTaskCleared() {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java, launcher).setup().get()
        val passwordStore = PasswordStore(RuntimeEnvironment.getApplication())
        assertTrue(passwordStore.getPassword().isNotEmpty())
        // Overwriting the key and launching again checks that a second start keeps whatever is
        // stored rather than making a new key.
        passwordStore.setPassword("stored before")
        Robolectric.buildActivity(ActivitySplash::class.java, launcher).setup()
        assertEquals("stored before", passwordStore.getPassword())

        // No activity has started at 2900 ms and one has at 3000 ms, which pins the hand-over
        // delay inside that 100 ms window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(ActivityMain::class.java.name, next.component!!.className)
        // The flags are compared for exact equality, so any extra flag on the intent fails this
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags)
        assertTrue(splash.isFinishing)

        // Building the main activity from the captured intent gives it the same extras and flags
        // the splash sent.
        val main = Robolectric.buildActivity(ActivityMain::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = ArrayList<String>()
        collectTexts(main.window.decorView, screen)
        println("The main screen shows: " + screen.joinToString(" | "))
        assertTrue(screen.toString(), screen.containsAll(listOf("Beginner", "Full body", "Advanced", "Plan", "Settings")))
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        // An invisible view hides its whole subtree, so only texts a user could see are collected.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) texts += view.text.toString()
        if (view is ViewGroup) (0 until view.childCount).forEach { collectTexts(view.getChildAt(it), texts) }
    }
}
