/*
 * Saves reminder and period records for one person, inserting a row when the DAO finds none for
 * that person and id and otherwise updating it column by column. Both save methods follow the same
 * order: validate ownership, look up the existing row, then insert or update. An update must
 * report exactly one changed row, or the save fails with an IllegalStateException.
 */
package org.example.bww.dev.core.data

class ScopedPersonRecords(private val dao: PersonOwnedRecordsDao) {

    suspend fun saveReminder(personId: String, record: ReminderRecord) {
        // A blank id, or a record whose personId differs from the argument, throws
        // IllegalArgumentException before the DAO is touched.
        require(personId.isNotBlank() && record.personId == personId)
        val existing = dao.reminder(personId, record.id)
        if (existing == null) {
            dao.insertReminder(record)
        } else {
            // The update matches on both personId and id, so any count other than 1 means no row
            // fit that pair. The save then aborts instead of doing nothing silently.
            check(
                dao.updateReminder(
                    personId = personId,
                    id = record.id,
                    kind = record.kind,
                    targetLocal = record.targetLocal,
                    enabled = record.enabled,
                    completed = record.completed,
                    notified = record.notified,
                    title = record.title,
                    recurrence = record.recurrence,
                    weekdays = record.weekdays,
                    zoneId = record.zoneId,
                    clockTime = record.clockTime,
                    quietHours = record.quietHours,
                    revision = record.revision,
                ) == 1,
            ) { "Owner mismatch while saving reminder" }
        }
    }

    suspend fun savePeriod(personId: String, record: PeriodRecord) {
        require(personId.isNotBlank() && record.personId == personId)
        // Same lookup-then-insert-or-update flow as saveReminder, applied to the period columns.
        val existing = dao.period(personId, record.id)
        if (existing == null) {
            dao.insertPeriod(record)
        } else {
            check(
                dao.updatePeriod(
                    personId = personId,
                    id = record.id,
                    startDate = record.startDate,
                    endDate = record.endDate,
                    flow = record.flow,
                    pain = record.pain,
                    notes = record.notes,
                    symptoms = record.symptoms,
                    updatedAt = record.updatedAt,
                ) == 1,
            ) { "Owner mismatch while saving period" }
        }
    }
}
