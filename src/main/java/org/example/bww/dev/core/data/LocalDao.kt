/*
 * Room data-access interface for the reminder, delivery, checklist, learning, period and event
 * tables. Reads are either one-shot suspend queries or Flows that Room re-emits when their table
 * changes. Reminders, periods and events have put methods that pass the row's personId to
 * LegacySelfScope.requireLegacy and then insert or update depending on whether the id already
 * exists.
 */
package org.example.bww.dev.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalDao {
    /**
     * Ordered by dueAt ascending, so the earliest due reminder comes first in each emitted list.
     */
    @Query("SELECT * FROM reminders ORDER BY dueAt ASC") fun observeReminders(): Flow<List<ReminderRecord>>
    @Query("SELECT * FROM reminders") suspend fun allReminders(): List<ReminderRecord>
    @Query("SELECT * FROM reminders WHERE id = :id") suspend fun reminder(id: String): ReminderRecord?
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertLegacyReminder(record: ReminderRecord)
    /**
     * Returns how many rows were changed, matched on the primary key.
     */
    @Update(onConflict = OnConflictStrategy.ABORT) suspend fun updateLegacyReminder(record: ReminderRecord): Int
    /**
     * Upserts by id. requireLegacy runs before the lookup, so a throw from it stops the write. For
     * an existing id, the update must change exactly one row, or check throws
     * IllegalStateException with the message below.
     */
    suspend fun putReminder(record: ReminderRecord) {
        LegacySelfScope.requireLegacy(record.personId)
        if (reminder(record.id) == null) insertLegacyReminder(record)
        else check(updateLegacyReminder(record) == 1) { "Owner-scoped reminder update failed" }
    }
    @Query("DELETE FROM reminders WHERE id = :id") suspend fun deleteReminder(id: String)

    /**
     * Delivery is read as a single row with id 0. This returns null until putDelivery has stored
     * that row.
     */
    @Query("SELECT * FROM delivery WHERE id = 0") suspend fun delivery(): DeliveryRecord?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putDelivery(record: DeliveryRecord)

    @Query("SELECT * FROM checklist ORDER BY id") fun observeChecklist(): Flow<List<ChecklistRecord>>
    /**
     * REPLACE removes any row with the same primary key before inserting, so repeated puts of one
     * id leave a single row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putChecklist(record: ChecklistRecord)

    @Query("SELECT * FROM learning") fun observeLearning(): Flow<List<LearningRecord>>
    @Query("SELECT * FROM learning WHERE id = :id") suspend fun learning(id: String): LearningRecord?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putLearning(record: LearningRecord)

    @Query("SELECT * FROM periods ORDER BY startDate") fun observePeriods(): Flow<List<PeriodRecord>>
    @Query("SELECT * FROM periods ORDER BY startDate") suspend fun allPeriods(): List<PeriodRecord>
    @Query("SELECT * FROM periods WHERE id = :id") suspend fun legacyPeriod(id: String): PeriodRecord?
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertLegacyPeriod(record: PeriodRecord)
    @Update(onConflict = OnConflictStrategy.ABORT) suspend fun updateLegacyPeriod(record: PeriodRecord): Int
    /**
     * Same upsert as putReminder: requireLegacy first, an insert when legacyPeriod returns null,
     * and otherwise an update that must change exactly one row.
     */
    suspend fun putPeriod(record: PeriodRecord) {
        LegacySelfScope.requireLegacy(record.personId)
        if (legacyPeriod(record.id) == null) insertLegacyPeriod(record)
        else check(updateLegacyPeriod(record) == 1) { "Owner-scoped period update failed" }
    }
    @Query("DELETE FROM periods WHERE id = :id") suspend fun deletePeriod(id: String)

    @Query("SELECT * FROM reminder_events ORDER BY atEpoch DESC") fun observeEvents(): Flow<List<ReminderEvent>>
    @Query("SELECT * FROM reminder_events WHERE id = :id") suspend fun legacyEvent(id: String): ReminderEvent?
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertLegacyEvent(record: ReminderEvent)
    @Update(onConflict = OnConflictStrategy.ABORT) suspend fun updateLegacyEvent(record: ReminderEvent): Int
    /**
     * Same upsert as putReminder, keyed on the event's id.
     */
    suspend fun putEvent(record: ReminderEvent) {
        LegacySelfScope.requireLegacy(record.personId)
        if (legacyEvent(record.id) == null) insertLegacyEvent(record)
        else check(updateLegacyEvent(record) == 1) { "Owner-scoped event update failed" }
    }
    /**
     * Deletes only the event row with this primary key id, not every event of a reminder.
     */
    @Query("DELETE FROM reminder_events WHERE id = :id") suspend fun deleteEvents(id: String)

    /**
     * The clear methods empty whole tables with no personId filter, so every person's rows are
     * removed.
     */
    @Query("DELETE FROM reminders") suspend fun clearReminders()
    @Query("DELETE FROM delivery") suspend fun clearDelivery()
    @Query("DELETE FROM checklist") suspend fun clearChecklist()
    @Query("DELETE FROM learning") suspend fun clearLearning()
    @Query("DELETE FROM periods") suspend fun clearPeriods()
    @Query("DELETE FROM reminder_events") suspend fun clearEvents()
}
