/*
 * Turns a fired reminder alarm into one-shot ReminderWorker work that carries the id and revision
 * extras, and drops the broadcast if either extra is missing. The shared TAG and the per-reminder
 * tag let ReminderScheduler cancel that work.
 */
package org.example.bww.dev.core.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

class ReminderAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("id") ?: return
        val revision = intent.getStringExtra("revision") ?: return
        val request = OneTimeWorkRequestBuilder<ReminderWorker>()
            .setInputData(
                workDataOf(
                    "reminder_id" to id,
                    "revision" to revision
                )
            )
            .addTag(ReminderScheduler.TAG)
            .addTag("a07-reminder-$id")
            .build()
        // The work name is the one ReminderScheduler cancels, and KEEP drops a repeat delivery
        // while that job is unfinished.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "reminder-$id",
            ExistingWorkPolicy.KEEP,
            request
        )
    }
}
