/*
 * Edits the daily reminder and, on save, stores it and resets the alarm. setupViews turns the
 * stored minutes after midnight into hh:mm text and the stored 1 or 0 into the switch. save parses
 * the text back, writes both settings, then has the repository's NotificationScheduler set or
 * cancel the alarm from them.
 */
package workout.fitness.health.fragments

import android.Manifest
import android.os.Build
import android.widget.CompoundButton
import android.widget.EditText
import workout.fitness.health.R
import workout.fitness.health.constants.SettingType

/**
 * The daily reminder: on or off, and its time of day (hours:minutes).
 */
class NotificationsFragment : BaseFragment() {
    override fun getLayoutResId(): Int = R.layout.fragment_notifications

    override fun setupViews() {
        // The time is kept as minutes after midnight, so 450 shows as 07:30 (450 / 60 = 7, 450 %
        // 60 = 30).
        val minutes = getSettings().getIntSetting(SettingType.NotificationTime.key(), SettingType.NotificationTime.defaultValue())
        (findViewCached(R.id.switch_reminder) as CompoundButton).isChecked =
            getSettings().getIntSetting(SettingType.NotificationEnabled.key(), SettingType.NotificationEnabled.defaultValue()) == 1
        (findViewCached(R.id.edit_reminder_time) as EditText).setText(String.format("%02d:%02d", minutes / 60, minutes % 60))
    }

    override fun bindListeners() {
        findViewCached(R.id.btn_save)!!.setOnClickListener { save() }
    }

    private fun save() {
        // The whole trimmed text must be one or two hour digits, a colon and exactly two minute
        // digits: "7:30" matches, but "7:5" and "07:30 pm" do not.
        val time = Regex("(\\d{1,2}):(\\d{2})").matchEntire((findViewCached(R.id.edit_reminder_time) as EditText).text.toString().trim())
        // Without a match, the fallbacks 24 and 60 fail the range check below. So unreadable text
        // and out-of-range times such as "24:00" both end in error_time with nothing stored.
        val hours = time?.groupValues?.get(1)?.toInt() ?: 24
        val minutes = time?.groupValues?.get(2)?.toInt() ?: 60
        if (hours > 23 || minutes > 59) {
            showMessage(getString(R.string.error_time))
            return
        }
        val enabled = (findViewCached(R.id.switch_reminder) as CompoundButton).isChecked
        // 7:30 is stored as 7 * 60 + 30 = 450. Both settings are written before scheduleDaily
        // because it reads them back from SettingsStore.
        getSettings().setIntSetting(SettingType.NotificationTime.key(), hours * 60 + minutes)
        getSettings().setIntSetting(SettingType.NotificationEnabled.key(), if (enabled) 1 else 0)
        repository.notificationScheduler.scheduleDaily(0)
        // Posting notifications needs a runtime grant only from Android 13 (TIRAMISU) on, and the
        // grant is asked for only when the reminder is on.
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        showMessage(getString(R.string.settings_saved))
    }
}
