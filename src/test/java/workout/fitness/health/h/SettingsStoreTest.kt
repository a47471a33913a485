/*
 * Writes settings through a SettingsStore and reads them back through the same SharedPreferences
 * file. It checks that corrupt JSON there falls back to defaults and that the static calorie rate
 * follows each setter. Constructing a SettingsStore loads the stored values into its static
 * fields, which is why the tests create new instances to reload.
 */
package workout.fitness.health.h

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import workout.fitness.health.c.Gender

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is the preferences file the store writes its two JSON entries to.
     */
    private val prefs = context.getSharedPreferences("SettingsPrefs", Context.MODE_PRIVATE)

    @Test
    fun valuesSurviveThroughThePreferencesAndBadJsonGivesDefaults() {
        val store = SettingsStore(context)
        store.setWeight(70.0)
        store.setSoundEnabled(false)
        store.setIntSetting("RestTime", 35)
        // Snapshots the two JSON strings so they can be put back after the corrupt ones.
        val saved = listOf("UserParams", "SettingsData").associateWith { prefs.getString(it, "")!! }

        prefs.edit().putString("UserParams", "{bad").putString("SettingsData", "[1,").commit()
        SettingsStore(context)
        // Unreadable JSON leaves the default UserParams and sound turned on.
        assertEquals(UserParams(), SettingsStore.userParams)
        assertTrue(SettingsStore.isSoundEnabled)

        saved.forEach { (key, json) -> prefs.edit().putString(key, json).commit() }
        val reloaded = SettingsStore(context)
        assertEquals(70.0, SettingsStore.userParams.weight, 0.0)
        assertFalse(SettingsStore.isSoundEnabled)
        // The stored 35 comes back, not the default 20.
        assertEquals(35, reloaded.getIntSetting("RestTime", 20))
    }

    @Test
    fun caloriesPerSecondFollowTheSetters() {
        val store = SettingsStore(context)
        store.setGender(Gender.FEMALE)
        store.setHeight(160.0)
        // A weight of 0 gives a rate of 0 and keeps the user-parameters dialog due.
        store.setWeight(0.0)
        assertEquals(0.0, SettingsStore.caloriesPerSecond, 0.0)
        assertTrue(SettingsStore.shouldShowUserParamsDialog)

        store.setWeight(55.0)
        store.setBornYear(1990)
        // false sits in the isMale position, so this matches the FEMALE setting above.
        val expected = UserParams(false, 160.0, 55.0, 1990).getCaloriesPerSecond()
        assertTrue(expected > 0)
        assertEquals(expected, SettingsStore.caloriesPerSecond, 1e-12)
        assertEquals(Gender.FEMALE, SettingsStore.gender)
        assertFalse(SettingsStore.shouldShowUserParamsDialog)
    }
}
