/*
 * Room access to the reminders, periods and reminder_events rows of one person at a time; every
 * query and write filters on personId. Updates and deletes return the number of changed rows.
 */
package org.example.bww.dev.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PersonOwnedRecordsDao {
    /**
     * ABORT: an insert whose id is already stored throws, here and in insertPeriod and
     * insertEvent.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertReminder(record: ReminderRecord)
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertPeriod(record: PeriodRecord)
    /**
     * Throws on a repeated id. insertEventIfAbsent skips the duplicate instead.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertEvent(event: ReminderEvent)
    /** Returns the new rowid, or -1 when an event with that id already exists. */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insertEventIfAbsent(event: ReminderEvent): Long

    /**
     * Flow form, re-emitted on each change to reminders. allReminders is the one-shot read of the
     * same query.
     */
    @Query("SELECT * FROM reminders WHERE personId = :personId ORDER BY targetLocal") fun reminders(personId: String): Flow<List<ReminderRecord>>
    @Query("SELECT * FROM reminders WHERE personId = :personId ORDER BY targetLocal") suspend fun allReminders(personId: String): List<ReminderRecord>
    /**
     * Both personId and id must match, so asking with another person's id yields null.
     */
    @Query("SELECT * FROM reminders WHERE personId = :personId AND id = :id LIMIT 1") suspend fun reminder(personId: String, id: String): ReminderRecord?
    @Query("SELECT * FROM periods WHERE personId = :personId ORDER BY startDate DESC") fun periods(personId: String): Flow<List<PeriodRecord>>
    /**
     * Newest start first, the opposite of LocalDao_Impl's ascending startDate order.
     */
    @Query("SELECT * FROM periods WHERE personId = :personId ORDER BY startDate DESC") suspend fun allPeriods(personId: String): List<PeriodRecord>
    @Query("SELECT * FROM periods WHERE personId = :personId AND id = :id LIMIT 1") suspend fun period(personId: String, id: String): PeriodRecord?
    @Query("SELECT * FROM reminder_events WHERE personId = :personId ORDER BY atEpoch DESC LIMIT 50") fun events(personId: String): Flow<List<ReminderEvent>>
    /**
     * Returns all of the person's events, unlike the events Flow, which stops at the 50 newest.
     */
    @Query("SELECT * FROM reminder_events WHERE personId = :personId ORDER BY atEpoch DESC") suspend fun allEvents(personId: String): List<ReminderEvent>

    /**
     * id and personId appear only in WHERE, so an update never moves a reminder to another person.
     * The result is 0 when that person has no such reminder.
     */
    @Query("UPDATE reminders SET kind=:kind, targetLocal=:targetLocal, enabled=:enabled, completed=:completed, notified=:notified, title=:title, recurrence=:recurrence, weekdays=:weekdays, zoneId=:zoneId, clockTime=:clockTime, quietHours=:quietHours, revision=:revision WHERE id=:id AND personId=:personId")
    suspend fun updateReminder(personId: String, id: String, kind: Int, targetLocal: String, enabled: Boolean, completed: Boolean, notified: Boolean, title: String, recurrence: String, weekdays: String, zoneId: String, clockTime: String, quietHours: Boolean, revision: String): Int
    @Query("DELETE FROM reminders WHERE personId = :personId AND id = :id") suspend fun deleteReminder(personId: String, id: String): Int
    /**
     * Removes every reminder of one person and returns how many were deleted. Other persons' rows
     * are untouched.
     */
    @Query("DELETE FROM reminders WHERE personId = :personId") suspend fun eraseReminders(personId: String): Int

    /**
     * Periods follow the same rule, and a null endDate or pain is written as SQL NULL.
     */
    @Query("UPDATE periods SET startDate=:startDate, endDate=:endDate, flow=:flow, pain=:pain, notes=:notes, updatedAt=:updatedAt, symptoms=:symptoms WHERE personId=:personId AND id=:id")
    suspend fun updatePeriod(personId: String, id: String, startDate: String, endDate: String?, flow: String, pain: Int?, notes: String, updatedAt: Long, symptoms: String): Int
    @Query("DELETE FROM periods WHERE personId = :personId AND id = :id") suspend fun deletePeriod(personId: String, id: String): Int
    /**
     * Removes every period of one person and returns the count.
     */
    @Query("DELETE FROM periods WHERE personId = :personId") suspend fun erasePeriods(personId: String): Int

    /** Deletes every event of the reminder with this id. */
    @Query("DELETE FROM reminder_events WHERE personId = :personId AND reminderId = :id") suspend fun deleteEvents(personId: String, id: String): Int
    /**
     * Removes every event of one person and returns the count, whichever reminder each event
     * belongs to.
     */
    @Query("DELETE FROM reminder_events WHERE personId = :personId") suspend fun eraseEvents(personId: String): Int
}
