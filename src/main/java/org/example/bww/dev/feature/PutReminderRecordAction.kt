/*
 * Builds and saves the stored reminder for a draft: it loads the record for an existing id or
 * starts a fresh one, overwrites its fields from the draft, cancels any scheduled alarm for that
 * id and saves it. Scheduling the returned record is left to the caller.
 */
package org.example.bww.dev.feature

import java.time.LocalDateTime
import java.util.UUID
import kotlin.ranges.coerceIn
import kotlin.text.trim
import org.example.bww.dev.core.data.ReminderRecord
import org.example.bww.dev.core.model.ReminderRepeat

internal class PutReminderRecordAction(
    private val existingId: String?,
    private val first: LocalDateTime,
    private val kind: Int,
    private val title: String,
    private val recurrence: ReminderRepeat,
    private val weekdays: Set<Int>,
    private val target: LocalDateTime,
    private val zoneId: String,
    private val quiet: Boolean,
    private val model: WellbeingViewModel,
) {
    suspend operator fun invoke(): ReminderRecord {
        val existing = existingId?.let {
            model.graph.database.ownerRecordsDao().reminder("legacy-self", it)
        }
        // An id that matches no stored reminder throws instead of quietly creating a new one.
        require(existingId == null || existing != null)
        val base = existing ?: ReminderRecord(
            id = UUID.randomUUID().toString(),
            kind = 0,
            targetLocal = first.toString(),
            personId = "legacy-self",
        )
        // Kind is clamped, so 7 becomes 5 and -1 becomes 0; weekdays are sorted, so {5,1,3} is
        // stored as "1,3,5"; completion flags reset and a new revision is drawn on every save.
        val record = base.copy(
            kind = kind.coerceIn(0, 5),
            targetLocal = first.toString(),
            enabled = true,
            completed = false,
            notified = false,
            title = title.trim(),
            recurrence = recurrence.name,
            weekdays = weekdays.sorted().joinToString(","),
            zoneId = zoneId,
            clockTime = target.toLocalTime().toString(),
            quietHours = quiet,
            revision = UUID.randomUUID().toString(),
            personId = "legacy-self",
        )
        model.graph.scheduler.cancel(record.id)
        model.graph.ownerRecords.saveReminder("legacy-self", record)
        return record
    }
}
