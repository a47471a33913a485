/*
 * Decides when to ask for a rating by keeping a finished-workout count and a rated flag in
 * "RatePrefs" preferences. Callers obtain it through get(context), which caches the first instance
 * it creates, then call incrementDoneWorkouts after each workout and markRated once the user
 * rates.
 */
package workout.fitness.health.h

import android.content.Context
import android.content.SharedPreferences

class RateManager private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(ratePrefsName, Context.MODE_PRIVATE)

    fun incrementDoneWorkouts() {
        val doneWorkouts = prefs.getInt(keyDoneWorkouts, 0)
        val editor = prefs.edit()
        editor.putInt(keyDoneWorkouts, doneWorkouts + 1)
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new count for the next read.
        editor.apply()
    }

    fun markRated() {
        val editor = prefs.edit()
        editor.putBoolean(keyRated, true)
        editor.apply()
    }

    fun shouldShowRateDialog(): Boolean {
        val wasRated = prefs.getBoolean(keyRated, false)
        val doneWorkouts = prefs.getInt(keyDoneWorkouts, 0)
        // With 3 done workouts and no rating this is true; after markRated it stays false whatever
        // the count.
        return !wasRated && doneWorkouts >= 3
    }

    companion object {
        private var instance: RateManager? = null
        private const val ratePrefsName = "RatePrefs"
        private const val keyRated = "KeyRated"
        private const val keyDoneWorkouts = "KeyDoneWorkouts"

        /**
         * Reuses the cached instance when present; otherwise builds one from this context and
         * caches it.
         */
        operator fun get(context: Context): RateManager {
            var i = instance
            if (i == null) {
                i = RateManager(context)
            }
            if (instance == null) {
                instance = i
            }
            return i
        }
    }
}
