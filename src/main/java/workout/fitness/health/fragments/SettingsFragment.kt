/*
 * Fills the settings form from the stored values and, on save, checks every number field before
 * writing any of them. intFields ties each integer field to its SettingType, so setupViews and
 * save walk the same list. Sound and the user's params come from SettingsStore, while the integers
 * go through getSettings(). The calories line is drawn at setup and again after each save.
 */
package workout.fitness.health.fragments

import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import kotlin.math.roundToInt
import workout.fitness.health.R
import workout.fitness.health.activities.ActivityNavigator
import workout.fitness.health.c.Gender
import workout.fitness.health.constants.SettingType
import workout.fitness.health.h.SettingsStore

/**
 * Sound, rest and countdown times, speech pitch and speed, and the user's params with the daily
 * calories they give. A field that is not a number stops the save, and nothing is stored.
 */
class SettingsFragment : BaseFragment() {
    /**
     * Adding an integer setting needs only a new entry here, since both the form fill and the save
     * loop read this map.
     */
    private val intFields = mapOf(R.id.edit_rest_time to SettingType.RestTime, R.id.edit_count_down to SettingType.CountDown,
        R.id.edit_speech_pitch to SettingType.SpeechPitch, R.id.edit_speech_speed to SettingType.SpeechSpeed)

    override fun getLayoutResId(): Int = R.layout.fragment_settings

    private fun field(id: Int) = findViewCached(id) as EditText

    override fun setupViews() {
        val params = SettingsStore.userParams
        (findViewCached(R.id.switch_sound) as CompoundButton).isChecked = SettingsStore.isSoundEnabled
        (findViewCached(R.id.switch_male) as CompoundButton).isChecked = params.isMale
        intFields.forEach { (id, type) -> field(id).setText(getSettings().getIntSetting(type.key(), type.defaultValue()).toString()) }
        field(R.id.edit_weight).setText(params.weight.toString())
        field(R.id.edit_height).setText(params.height.toString())
        field(R.id.edit_born_year).setText(params.bornYear.toString())
        showCalories()
        // When the KEY_PARAMS argument is true, focus starts in the weight field.
        if (arguments?.getBoolean(ActivityNavigator.KEY_PARAMS) == true) field(R.id.edit_weight).requestFocus()
    }

    override fun bindListeners() {
        findViewCached(R.id.btn_save)!!.setOnClickListener { save() }
    }

    private fun save() {
        // Each field parses to its integer or to null; "12.5", "" and "abc" all give null.
        val ints = intFields.keys.associateWith { field(it).text.toString().toIntOrNull() }
        val weight = field(R.id.edit_weight).text.toString().toDoubleOrNull()
        val height = field(R.id.edit_height).text.toString().toDoubleOrNull()
        val bornYear = field(R.id.edit_born_year).text.toString().toIntOrNull()
        if (ints.containsValue(null) || weight == null || height == null || bornYear == null) {
            showMessage(getString(R.string.error_number))
            return
        }
        val settings = getSettings()
        settings.setSoundEnabled((findViewCached(R.id.switch_sound) as CompoundButton).isChecked)
        // value is never null here, because the check above returns on any null in ints.
        ints.forEach { (id, value) -> settings.setIntSetting(intFields.getValue(id).key(), value!!) }
        settings.setGender(if ((findViewCached(R.id.switch_male) as CompoundButton).isChecked) Gender.MALE else Gender.FEMALE)
        settings.setWeight(weight)
        settings.setHeight(height)
        settings.setBornYear(bornYear)
        showCalories()
        showMessage(getString(R.string.settings_saved))
    }

    /**
     * The result of userParams.calculateBmr() is rounded to the nearest whole number, so 1678.6
     * shows as 1679.
     */
    private fun showCalories() {
        (findViewCached(R.id.txt_calories) as TextView).text =
            getString(R.string.template_daily_calories, SettingsStore.userParams.calculateBmr().roundToInt())
    }
}
