package workout.fitness.health.notificaitons

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar
import workout.fitness.health.constants.SettingType
import workout.fitness.health.h.SettingsStore

/**
 * Sets the daily workout reminder with AlarmManager, at the time of day kept in SettingsStore
 * (minutes after midnight); the alarm reaches the receiver that posts the reminder.
 */
class NotificationScheduler(private val context: Context) {

    init {
        instance = this
    }

    /**
     * The next reminder at the set time of day, moved on by delay milliseconds.
     */
    fun scheduleDaily(delay: Long) {
        val minutes = SettingsStore(context).getIntSetting(SettingType.NotificationTime.key(), SettingType.NotificationTime.defaultValue())
        val time = Calendar.getInstance()
        time.set(Calendar.HOUR_OF_DAY, minutes / 60)
        time.set(Calendar.MINUTE, minutes % 60)
        time.set(Calendar.SECOND, 0)
        time.set(Calendar.MILLISECOND, 0)
        if (time.timeInMillis <= System.currentTimeMillis()) {
            time.add(Calendar.DAY_OF_YEAR, 1)
        }
        setAlarm(time.timeInMillis + delay)
    }

    /**
     * Reminds again an hour from now.
     */
    fun postpone() {
        setAlarm(System.currentTimeMillis() + POSTPONE_DELAY)
    }

    private fun setAlarm(triggerAt: Long) {
        val intent = Intent(ACTION_REMIND).setPackage(context.packageName)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
    }

    companion object {
        const val ACTION_REMIND = "workout.fitness.health.ACTION_REMIND"
        private const val POSTPONE_DELAY = 60 * 60 * 1000L
        private var instance: NotificationScheduler? = null

        /**
         * Reschedules through the repository's scheduler, once one exists.
         */
        fun schedule(delay: Long) {
            instance?.scheduleDaily(delay)
        }
    }
}
