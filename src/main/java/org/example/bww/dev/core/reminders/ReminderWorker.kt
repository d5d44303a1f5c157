/*
 * Delivers one fired reminder. It rereads the record and drops the work when the revision changed
 * or the reminder is off, done or already notified. A reminder with quiet hours on keeps to one
 * a day and out of quiet hours, as SafetyRules.deliveryTime and the delivery table say, and a
 * delivery that may not happen yet is put off until it may; one with quiet hours off goes out
 * now. Otherwise it posts a neutral notification on the reminders channel
 * (tag = reminder id, id 0, which ReminderScheduler.cancel clears), records the day and a POSTED
 * or BLOCKED event, and then moves a repeating reminder to its next occurrence and re-arms it, or
 * marks a one-off reminder notified.
 */
package org.example.bww.dev.core.reminders

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.example.bww.dev.R
import org.example.bww.dev.WellbeingApp
import org.example.bww.dev.core.data.DeliveryRecord
import org.example.bww.dev.core.data.ReminderEvent
import org.example.bww.dev.core.model.ReminderRepeat
import org.example.bww.dev.core.model.ReminderTimes
import org.example.bww.dev.core.model.SafetyRules

class ReminderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val id = inputData.getString("reminder_id") ?: return Result.failure()
        val revision = inputData.getString("revision") ?: return Result.failure()
        val graph = (applicationContext as WellbeingApp).graph
        val owned = graph.database.ownerRecordsDao()
        val record = owned.reminder("legacy-self", id) ?: return Result.success()
        if (record.revision != revision || !record.enabled || record.completed || record.notified) return Result.success()
        val zone = ReminderTimes.zone(record.zoneId)
        val now = ZonedDateTime.now(zone)
        val sentOn = graph.database.dao().delivery()?.lastDay?.let(LocalDate::parse)
        val allowed = if (!record.quietHours) now else SafetyRules.deliveryTime(LocalDateTime.parse(record.targetLocal), now, sentOn)
        if (allowed > now.plusMinutes(1)) {
            // Not yet: the same delivery runs again once it may.
            WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                "reminder-$id",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<ReminderWorker>()
                    .setInputData(inputData)
                    .setInitialDelay(Duration.between(now, allowed))
                    .addTag(ReminderScheduler.TAG)
                    .addTag("a07-reminder-$id")
                    .build(),
            )
            return Result.success()
        }
        val manager = NotificationManagerCompat.from(applicationContext)
        val posted = graph.preferences.flow.first().notifications && manager.areNotificationsEnabled()
        if (posted) {
            manager.createNotificationChannel(
                NotificationChannelCompat.Builder(ReminderScheduler.CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName(applicationContext.getString(R.string.personal_reminders))
                    .build(),
            )
            val open = applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val notification = NotificationCompat.Builder(applicationContext, ReminderScheduler.CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(applicationContext.getString(R.string.notification_title))
                .setContentText(applicationContext.getString(R.string.notification_body))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .apply {
                    if (open != null) setContentIntent(
                        PendingIntent.getActivity(applicationContext, 0, open, PendingIntent.FLAG_IMMUTABLE),
                    )
                }
                .build()
            @Suppress("MissingPermission")
            manager.notify(id, 0, notification)
            graph.database.dao().putDelivery(DeliveryRecord(lastDay = now.toLocalDate().toString()))
        }
        owned.insertEventIfAbsent(
            ReminderEvent(
                id = "$id:${record.targetLocal}:${if (posted) "POSTED" else "BLOCKED"}",
                reminderId = id,
                occurrence = record.targetLocal,
                state = if (posted) "POSTED" else "BLOCKED",
                atEpoch = System.currentTimeMillis(),
            ),
        )
        val repeat = ReminderRepeat.valueOf(record.recurrence)
        val next = if (repeat == ReminderRepeat.ONCE) null else ReminderTimes.next(
            repeat,
            LocalTime.parse(record.clockTime),
            record.weekdays.split(',').filter(String::isNotBlank).map(String::toInt).toSet(),
            zone,
            // After the occurrence just delivered, even when it went out a little early.
            maxOf(now, LocalDateTime.parse(record.targetLocal).atZone(zone)).toInstant(),
        )
        val updated = if (next == null) record.copy(notified = true)
        else record.copy(targetLocal = next.toString(), notified = false, revision = UUID.randomUUID().toString())
        graph.ownerRecords.saveReminder("legacy-self", updated)
        // Arming cancels this reminder's unique work, which is this delivery itself: the arming
        // is finished regardless.
        if (next != null) withContext(NonCancellable) { graph.scheduler.schedule(updated) }
        return Result.success()
    }
}
