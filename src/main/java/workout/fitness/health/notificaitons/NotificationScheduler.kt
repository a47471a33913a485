/*
 * Computes the next reminder time from SettingsStore and sets or cancels one RTC_WAKEUP alarm.
 * Every path uses the same broadcast PendingIntent, so a new set replaces the pending alarm and
 * cancel removes it. Each new scheduler becomes the companion's instance, which schedule(delay)
 * uses when no scheduler is at hand.
 */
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
 * (minutes after midnight), while it is on; the alarm reaches NotificationReceiver.
 */
class NotificationScheduler(private val context: Context) {

    init {
        // The latest scheduler created wins; until one exists, schedule does nothing.
        instance = this
    }

    /**
     * The next reminder at the set time of day, moved on by delay milliseconds.
     */
    fun scheduleDaily(delay: Long) {
        val settings = SettingsStore(context)
        if (settings.getIntSetting(SettingType.NotificationEnabled.key(), SettingType.NotificationEnabled.defaultValue()) != 1) {
            alarmManager().cancel(pendingIntent())
            return
        }
        val minutes = settings.getIntSetting(SettingType.NotificationTime.key(), SettingType.NotificationTime.defaultValue())
        val time = Calendar.getInstance()
        time.set(Calendar.HOUR_OF_DAY, minutes / 60)
        time.set(Calendar.MINUTE, minutes % 60)
        time.set(Calendar.SECOND, 0)
        time.set(Calendar.MILLISECOND, 0)
        // A time not later than now has passed for today. With 450 stored (07:30) and the clock at
        // 08:00, the alarm moves to 07:30 tomorrow.
        if (time.timeInMillis <= System.currentTimeMillis()) {
            time.add(Calendar.DAY_OF_YEAR, 1)
        }
        // delay is added after the day is chosen, so it can push the alarm past midnight.
        setAlarm(time.timeInMillis + delay)
    }

    /**
     * Reminds again an hour from now.
     */
    fun postpone() {
        setAlarm(System.currentTimeMillis() + POSTPONE_DELAY)
    }

    private fun setAlarm(triggerAt: Long) {
        alarmManager().set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent())
    }

    private fun alarmManager() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Request code 0 with the same explicit intent each time gives back the same PendingIntent.
     */
    private fun pendingIntent(): PendingIntent = PendingIntent.getBroadcast(context, 0,
        Intent(context, NotificationReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    companion object {
        // One hour: 60 * 60 * 1000 = 3600000 ms.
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
