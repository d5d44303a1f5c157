/*
 * Arms one inexact wake-up alarm per reminder, and tears down that reminder's alarm, work and
 * notification. schedule rereads the stored record in a Room transaction. It arms the alarm only
 * if the caller's revision is current and notifications are allowed, and otherwise hands off to
 * cancel. rescheduleAll replays schedule over every stored reminder. Both paths depend on
 * alarmIntent producing the same PendingIntent for a given id.
 */
package org.example.bww.dev.core.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import androidx.room.withTransaction
import androidx.work.WorkManager
import java.time.Instant
import kotlinx.coroutines.flow.first
import org.example.bww.dev.core.data.LegacySelfScope
import org.example.bww.dev.core.data.LocalDatabase
import org.example.bww.dev.core.data.Preferences
import org.example.bww.dev.core.data.ReminderRecord
import org.example.bww.dev.core.model.ReminderTimes

class ReminderScheduler(
    private val context: Context,
    private val database: LocalDatabase,
    private val preferences: Preferences,
) {
    private val work by lazy { WorkManager.getInstance(context) }
    private val alarms: AlarmManager
        get() = context.getSystemService(AlarmManager::class.java)

    private fun alarmIntent(id: String, revision: String = ""): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, ReminderAlarmReceiver::class.java)
                .setData(Uri.Builder().scheme("bww").authority("reminder").appendPath(id).build())
                .putExtra("id", id)
                .putExtra("revision", revision),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    suspend fun schedule(reminder: ReminderRecord) {
        LegacySelfScope.requireLegacy(reminder.personId)
        work.cancelUniqueWork("reminder-${reminder.id}")
        val enabled = preferences.flow.first().notifications
        database.withTransaction {
            // A missing row, or a stored revision that differs from the caller's copy, returns
            // without touching alarms, so a stale record cannot rearm over a newer edit.
            val current = database.ownerRecordsDao().reminder("legacy-self", reminder.id) ?: return@withTransaction
            if (current.revision != reminder.revision) return@withTransaction
            if (!enabled || !current.enabled || current.completed || current.notified) {
                cancel(current.id); return@withTransaction
            }
            val due = ReminderTimes.due(
                current.targetLocal,
                current.zoneId,
                current.quietHours,
                Instant.now(),
            )
            // Reusing the id's PendingIntent replaces any earlier alarm for that id. The alarm may
            // fire in Doze, though its timing can be deferred.
            alarms.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                due.toEpochMilli(),
                alarmIntent(current.id, current.revision),
            )
        }
    }

    fun cancel(id: String) {
        alarms.cancel(alarmIntent(id))
        work.cancelUniqueWork("reminder-$id")
        work.cancelAllWorkByTag("a07-reminder-$id")
        NotificationManagerCompat.from(context).cancel(id, 0)
    }

    fun cancelAll() {
        work.cancelAllWorkByTag(TAG)
        NotificationManagerCompat.from(context).cancelAll()
    }

    suspend fun rescheduleAll() {
        database.ownerRecordsDao().allReminders("legacy-self").forEach { schedule(it) }
    }

    companion object {
        const val TAG = "local-educational-reminders"
        const val CHANNEL = "ordinary-reminders"
    }
}
