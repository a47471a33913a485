/*
 * Keeps one password string in the private "SettingsPrefs" preferences file, the same file
 * SettingsStore uses, under its own key.
 */
package workout.fitness.health.h

import android.content.Context
import android.content.SharedPreferences

class PasswordStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE)


    fun setPassword(password: String) {
        val editor = prefs.edit()
        editor.putString(keyPassword, password)
        editor.apply()
    }

    fun getPassword(): String {
        // An empty string comes back when no password has been saved yet.
        return prefs.getString(keyPassword, "")!!
    }

    companion object {
        private const val settingsPrefsName = "SettingsPrefs"
        private const val keyPassword="KeyPassword"
    }
}
