/*
 * Builds and posts the reminder notification each time the alarm broadcast arrives, then sets the
 * next alarm. Tapping the notification opens ActivityMain with no action. Its two actions open
 * ActivityMain with FITNESS_ACTION_SETTINGS or FITNESS_ACTION_DELAY. Each PendingIntent is
 * immutable and keyed by the hash of its action.
 */
package workout.fitness.health.notificaitons

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import workout.fitness.health.R
import workout.fitness.health.activities.ActivityMain

/**
 * Posts the daily reminder when NotificationScheduler's alarm goes off, with its settings and
 * later actions, and sets the next day's alarm.
 */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Android O on, a notification is shown only on an existing channel. Creating the
        // channel again with the same id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.reminder_title), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_timer)
            .setContentTitle(context.getString(R.string.reminder_title))
            .setContentText(context.getString(R.string.reminder_text))
            .setContentIntent(openMain(context, null))
            .setAutoCancel(true)
            .addAction(0, context.getString(R.string.main_navigation_bar_title_settings), openMain(context, "FITNESS_ACTION_SETTINGS"))
            .addAction(0, context.getString(R.string.reminder_later), openMain(context, "FITNESS_ACTION_DELAY"))
            .build()
        // A fixed id, so a new reminder replaces one that is still showing instead of stacking.
        manager.notify(12354, notification)
        // scheduleDaily picks the next future occurrence of the set time, normally tomorrow's
        // since the alarm has just fired. If the reminder has been turned off, it cancels the
        // alarm instead.
        NotificationScheduler(context.applicationContext).scheduleDaily(0)
    }

    private fun openMain(context: Context, action: String?): PendingIntent {
        val intent = Intent(context, ActivityMain::class.java).setAction(action)
        // action.hashCode() is 0 for the null action, so the plain open and each action get their
        // own request code.
        return PendingIntent.getActivity(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    companion object {
        private const val CHANNEL = "reminder"
    }
}
