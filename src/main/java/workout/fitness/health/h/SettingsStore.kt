/*
 * Persists user body parameters and app toggles as Gson JSON in the "SettingsPrefs" preferences
 * file and exposes the values through companion state, so readers need no instance. Construction
 * loads both JSON blobs into that shared state, and each setter changes the shared object and
 * writes it back. User-param setters also recompute caloriesPerSecond, a cached value derived from
 * UserParams. Arbitrary int settings share the same file under keys the caller chooses.
 */
package workout.fitness.health.h

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import workout.fitness.health.c.Gender

class SettingsStore(application: Context) {
    private val prefs: SharedPreferences = application.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE)
    private val gson = Gson()

    init {
        loadUserParams()
        loadSettingsData()
    }

    fun loadUserParams() {
        val savedParams = prefs.getString(userParamsKey, "")
        // An empty string means nothing saved yet; current values, including caloriesPerSecond, stay
        // as they are.
        if (savedParams != "") {
            userParams = try {
                gson.fromJson(savedParams, UserParams::class.java)
            } catch (e: java.lang.Exception) {
                UserParams()
            }
            caloriesPerSecond = userParams.getCaloriesPerSecond()
        }
    }

    fun loadSettingsData() {
        val savedData = prefs.getString(settingsDataKey, "")
        if (savedData != "") {
            settingsData = try {
                gson.fromJson(savedData, SettingsData::class.java)
            } catch (e: java.lang.Exception) {
                SettingsData()
            }
        }
    }

    fun setDontShowNotificationsDialog(enabled: Boolean) {
        settingsData.dontShowNotificationsDialog = enabled
        saveSettingsData()
    }

    fun setDontShowUserParamsDialog(enabled: Boolean) {
        settingsData.dontShowUserParamsDialog = enabled
        saveSettingsData()
    }

    fun setSoundEnabled(enabled: Boolean) {
        settingsData.soundEnabled = enabled
        saveSettingsData()
    }

    fun toggleSound() {
        settingsData.soundEnabled = !settingsData.soundEnabled
        saveSettingsData()
    }

    fun setGender(gender: Gender) {
        // Returns early when the gender already matches, so an unchanged choice neither recomputes
        // nor rewrites preferences.
        if (Companion.gender == gender) return
        userParams.isMale = gender == Gender.MALE
        updateCaloriesPerSecond()
    }

    fun setWeight(weight: Double) {
        userParams.weight = weight
        updateCaloriesPerSecond()
    }

    fun setHeight(height: Double) {
        userParams.height = height
        updateCaloriesPerSecond()
    }

    fun setBornYear(bornYear: Int) {
        userParams.bornYear = bornYear
        updateCaloriesPerSecond()
    }

    /**
     * Every user-param setter ends here, keeping caloriesPerSecond in step with what is saved.
     */
    fun updateCaloriesPerSecond() {
        caloriesPerSecond = userParams.getCaloriesPerSecond()
        saveUserParams()
    }

    fun saveUserParams() {
        val editor = prefs.edit()
        editor.putString(userParamsKey, gson.toJson(userParams))
        editor.apply()
    }

    private fun saveSettingsData() {
        val editor = prefs.edit()
        editor.putString(settingsDataKey, gson.toJson(settingsData))
        editor.apply()
    }

    /**
     * Keys must differ from the two JSON keys, because those hold strings and getInt on them
     * throws ClassCastException.
     */
    fun getIntSetting(settingName: String, defaultValue: Int): Int {
        return prefs.getInt(settingName, defaultValue)
    }

    fun setIntSetting(settingName: String, value: Int) {
        val editor = prefs.edit()
        editor.putInt(settingName, value)
        editor.apply()
    }

    companion object {
        /**
         * Stays 0.0 until saved params are loaded or a user-param setter runs.
         */
        var caloriesPerSecond = 0.0
            private set

        /**
         * Shared by every SettingsStore instance; each new instance reloads and replaces it.
         */
        var userParams = UserParams()
            private set
        private var settingsData = SettingsData()

        val isMale: Boolean get() = userParams.isMale
        val gender: Gender get() = if (isMale) Gender.MALE else Gender.FEMALE
        val isNotificationsDialogHidden: Boolean get() = settingsData.dontShowNotificationsDialog
        val isSoundEnabled: Boolean get() = settingsData.soundEnabled
        /**
         * True only while the user has not opted out and height, weight or birth year is still not
         * positive.
         */
        val shouldShowUserParamsDialog: Boolean get() = !settingsData.dontShowUserParamsDialog && !userParams.isComplete()

        private const val settingsPrefsName = "SettingsPrefs"
        private const val userParamsKey = "UserParams"
        private const val settingsDataKey = "SettingsData"
    }
}
