/*
 * Room implementation of LocalDao over the reminders, delivery, checklist, learning, periods and
 * reminder_events tables of the version 7 schema. Inserts and updates go through adapters that
 * bind entity fields to numbered placeholders, reads map rows back by column name, and observed
 * reads are Flows that re-run when their table changes. Every value is bound as a parameter. The
 * put methods with a body (putReminder, putPeriod, putEvent) are the interface's own.
 */
package org.example.bww.dev.core.data;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class LocalDao_Impl implements LocalDao {
  private final RoomDatabase __db;

  // OR ABORT: inserting a reminder whose id is already stored fails with a constraint error
  // instead of overwriting, and the write transaction around it is rolled back.
  private final EntityInsertAdapter<ReminderRecord> __insertAdapterOfReminderRecord;

  // REPLACE: the single delivery row, and checklist and learning rows, are overwritten by key.
  private final EntityInsertAdapter<DeliveryRecord> __insertAdapterOfDeliveryRecord;

  private final EntityInsertAdapter<ChecklistRecord> __insertAdapterOfChecklistRecord;

  private final EntityInsertAdapter<LearningRecord> __insertAdapterOfLearningRecord;

  // Periods and reminder events also use OR ABORT, so a repeated id throws rather than replacing
  // the stored row.
  private final EntityInsertAdapter<PeriodRecord> __insertAdapterOfPeriodRecord;

  private final EntityInsertAdapter<ReminderEvent> __insertAdapterOfReminderEvent;

  // Update adapters match on the primary key id, bound after every column.
  private final EntityDeleteOrUpdateAdapter<ReminderRecord> __updateAdapterOfReminderRecord;

  private final EntityDeleteOrUpdateAdapter<PeriodRecord> __updateAdapterOfPeriodRecord;

  private final EntityDeleteOrUpdateAdapter<ReminderEvent> __updateAdapterOfReminderEvent;

  // Each adapter is built once here with fixed SQL and reused on every call. The placeholder
  // numbers in each bind method must follow the column list in its createQuery.
  public LocalDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfReminderRecord = new EntityInsertAdapter<ReminderRecord>() {
      @Override
      protected @NonNull String createQuery() {
        // Fourteen columns, in the order that __bindReminderRecord fills placeholders 1 to 14.
        // Adding a column means changing both places.
        return "INSERT OR ABORT INTO `reminders` (`id`,`kind`,`targetLocal`,`enabled`,`completed`,`notified`,`title`,`recurrence`,`weekdays`,`zoneId`,`clockTime`,`quietHours`,`revision`,`personId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ReminderRecord entity) {
        // Insert and update share this binder, so both write the same fourteen values.
        __bindReminderRecord(statement, entity);
      }
    };
    this.__insertAdapterOfDeliveryRecord = new EntityInsertAdapter<DeliveryRecord>() {
      @Override
      protected @NonNull String createQuery() {
        // The record's id decides which row a write replaces; delivery() reads only the row with
        // id 0.
        return "INSERT OR REPLACE INTO `delivery` (`id`,`lastDay`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DeliveryRecord entity) {
        statement.bindLong(1, entity.getId());
        statement.bindText(2, entity.getLastDay());
      }
    };
    this.__insertAdapterOfChecklistRecord = new EntityInsertAdapter<ChecklistRecord>() {
      @Override
      protected @NonNull String createQuery() {
        return "INSERT OR REPLACE INTO `checklist` (`key`,`checked`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ChecklistRecord entity) {
        statement.bindText(1, entity.getKey());
        // Booleans are stored as 1 or 0, and the readers turn any nonzero value back into true.
        statement.bindLong(2, entity.getChecked() ? 1 : 0);
      }
    };
    this.__insertAdapterOfLearningRecord = new EntityInsertAdapter<LearningRecord>() {
      @Override
      protected @NonNull String createQuery() {
        // Because a put replaces the whole row for a lessonId, it must carry both saved and
        // completed. The old row's values are not kept.
        return "INSERT OR REPLACE INTO `learning` (`lessonId`,`saved`,`completed`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final LearningRecord entity) {
        statement.bindText(1, entity.getLessonId());
        statement.bindLong(2, entity.getSaved() ? 1 : 0);
        statement.bindLong(3, entity.getCompleted() ? 1 : 0);
      }
    };
    this.__insertAdapterOfPeriodRecord = new EntityInsertAdapter<PeriodRecord>() {
      @Override
      protected @NonNull String createQuery() {
        // Nine columns, in the order that __bindPeriodRecord fills placeholders 1 to 9.
        return "INSERT OR ABORT INTO `periods` (`id`,`startDate`,`endDate`,`flow`,`pain`,`notes`,`updatedAt`,`personId`,`symptoms`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PeriodRecord entity) {
        __bindPeriodRecord(statement, entity);
      }
    };
    this.__insertAdapterOfReminderEvent = new EntityInsertAdapter<ReminderEvent>() {
      @Override
      protected @NonNull String createQuery() {
        // Six columns, in the order that __bindReminderEvent fills placeholders 1 to 6.
        return "INSERT OR ABORT INTO `reminder_events` (`id`,`reminderId`,`occurrence`,`state`,`atEpoch`,`personId`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ReminderEvent entity) {
        __bindReminderEvent(statement, entity);
      }
    };
    this.__updateAdapterOfReminderRecord = new EntityDeleteOrUpdateAdapter<ReminderRecord>() {
      @Override
      protected @NonNull String createQuery() {
        // SET also rewrites id, using the same value that WHERE matches on, so the row keeps its
        // id. The WHERE id is placeholder 15.
        return "UPDATE OR ABORT `reminders` SET `id` = ?,`kind` = ?,`targetLocal` = ?,`enabled` = ?,`completed` = ?,`notified` = ?,`title` = ?,`recurrence` = ?,`weekdays` = ?,`zoneId` = ?,`clockTime` = ?,`quietHours` = ?,`revision` = ?,`personId` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ReminderRecord entity) {
        __bindReminderRecord(statement, entity);
        // Example: a record with id "r1" binds "r1" at both 1 and 15, so only row r1 changes.
        // handle then returns 1, or 0 when no such row exists.
        statement.bindText(15, entity.getId());
      }
    };
    this.__updateAdapterOfPeriodRecord = new EntityDeleteOrUpdateAdapter<PeriodRecord>() {
      @Override
      protected @NonNull String createQuery() {
        return "UPDATE OR ABORT `periods` SET `id` = ?,`startDate` = ?,`endDate` = ?,`flow` = ?,`pain` = ?,`notes` = ?,`updatedAt` = ?,`personId` = ?,`symptoms` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PeriodRecord entity) {
        __bindPeriodRecord(statement, entity);
        // Placeholder 10 is the WHERE id, after the nine SET columns.
        statement.bindText(10, entity.getId());
      }
    };
    this.__updateAdapterOfReminderEvent = new EntityDeleteOrUpdateAdapter<ReminderEvent>() {
      @Override
      protected @NonNull String createQuery() {
        return "UPDATE OR ABORT `reminder_events` SET `id` = ?,`reminderId` = ?,`occurrence` = ?,`state` = ?,`atEpoch` = ?,`personId` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ReminderEvent entity) {
        __bindReminderEvent(statement, entity);
        // Placeholder 7 is the WHERE id, after the six SET columns.
        statement.bindText(7, entity.getId());
      }
    };
  }

  // --- reminders ---

  // The interface's SQL orders by dueAt, which the schema does not have; the due time is the
  // targetLocal column, so the earliest reminder still comes first.
  @Override
  public Flow<List<ReminderRecord>> observeReminders() {
    // targetLocal is bound as text, so this order is SQLite's text comparison of those strings.
    return __observe("SELECT * FROM reminders ORDER BY targetLocal ASC", "reminders", LocalDao_Impl::__readReminderRecord);
  }

  @Override
  public Object allReminders(@NonNull final Continuation<? super List<ReminderRecord>> $completion) {
    // With no ORDER BY, rows come in whatever order SQLite reads them. A null argument means
    // nothing is bound.
    return __list("SELECT * FROM reminders", null, LocalDao_Impl::__readReminderRecord, $completion);
  }

  @Override
  public Object reminder(@NonNull final String id,
      @NonNull final Continuation<? super ReminderRecord> $completion) {
    // Returns null when no reminder has this id. The lookup does not check personId.
    return __single("SELECT * FROM reminders WHERE id = ?", id, LocalDao_Impl::__readReminderRecord, $completion);
  }

  @Override
  public Object insertLegacyReminder(@NonNull final ReminderRecord record,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // A reminder with an existing id makes this throw and the transaction roll back; nothing is
      // overwritten.
      __insertAdapterOfReminderRecord.insert(_connection, record);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object updateLegacyReminder(@NonNull final ReminderRecord record,
      @NonNull final Continuation<? super Integer> $completion) {
    // Returns the count that handle gives back, which is the number of rows changed. A result of
    // 0, when no reminder has the record's id, is not an error.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> __updateAdapterOfReminderRecord.handle(_connection, record), $completion);
  }

  @Override
  public Object deleteReminder(@NonNull final String id,
      @NonNull final Continuation<? super Unit> $completion) {
    // Deleting an id that is not stored changes nothing and raises no error. No count is returned.
    return __execute("DELETE FROM reminders WHERE id = ?", id, $completion);
  }

  // --- delivery ---

  // The single delivery row has id 0, the default of DeliveryRecord.
  @Override
  public Object delivery(@NonNull final Continuation<? super DeliveryRecord> $completion) {
    // The row is fixed at id 0 in the SQL. Before the first putDelivery, or after clearDelivery,
    // this yields null.
    return __single("SELECT * FROM delivery WHERE id = 0", null, (_stmt) -> new DeliveryRecord(
        (int) (_stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id"))),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastDay"))), $completion);
  }

  @Override
  public Object putDelivery(@NonNull final DeliveryRecord record,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // With REPLACE, putting a record with id 0 again overwrites lastDay. A record with any other
      // id becomes a separate row that delivery() never reads.
      __insertAdapterOfDeliveryRecord.insert(_connection, record);
      return Unit.INSTANCE;
    }, $completion);
  }

  // --- checklist and learning ---

  // checklist is keyed by key; it has no id column, so rows come in key order.
  @Override
  public Flow<List<ChecklistRecord>> observeChecklist() {
    return __observe("SELECT * FROM checklist ORDER BY `key`", "checklist", (_stmt) -> new ChecklistRecord(
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "key")),
        _stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "checked")) != 0));
  }

  @Override
  public Object putChecklist(@NonNull final ChecklistRecord record,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The whole row for this key is replaced, so the stored checked value is simply the last one
      // put.
      __insertAdapterOfChecklistRecord.insert(_connection, record);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<LearningRecord>> observeLearning() {
    // With no ORDER BY, this query does not fix the order of lessons in each emitted list.
    return __observe("SELECT * FROM learning", "learning", LocalDao_Impl::__readLearningRecord);
  }

  // learning is keyed by lessonId, which is the id asked for.
  @Override
  public Object learning(@NonNull final String id,
      @NonNull final Continuation<? super LearningRecord> $completion) {
    // Returns null when no row has this lessonId.
    return __single("SELECT * FROM learning WHERE lessonId = ?", id, LocalDao_Impl::__readLearningRecord, $completion);
  }

  @Override
  public Object putLearning(@NonNull final LearningRecord record,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfLearningRecord.insert(_connection, record);
      return Unit.INSTANCE;
    }, $completion);
  }

  // --- periods ---

  @Override
  public Flow<List<PeriodRecord>> observePeriods() {
    // Sorts ascending by startDate as text. PersonOwnedRecordsDao sorts the same column
    // descending.
    return __observe("SELECT * FROM periods ORDER BY startDate", "periods", LocalDao_Impl::__readPeriodRecord);
  }

  @Override
  public Object allPeriods(@NonNull final Continuation<? super List<PeriodRecord>> $completion) {
    // One-shot read with the same order as observePeriods.
    return __list("SELECT * FROM periods ORDER BY startDate", null, LocalDao_Impl::__readPeriodRecord, $completion);
  }

  @Override
  public Object legacyPeriod(@NonNull final String id,
      @NonNull final Continuation<? super PeriodRecord> $completion) {
    // Returns null when no period has this id. The lookup ignores personId.
    return __single("SELECT * FROM periods WHERE id = ?", id, LocalDao_Impl::__readPeriodRecord, $completion);
  }

  @Override
  public Object insertLegacyPeriod(@NonNull final PeriodRecord record,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // A duplicate period id throws and the transaction rolls back.
      __insertAdapterOfPeriodRecord.insert(_connection, record);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object updateLegacyPeriod(@NonNull final PeriodRecord record,
      @NonNull final Continuation<? super Integer> $completion) {
    // Returns the number of rows changed, 0 when the record's id is not stored.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> __updateAdapterOfPeriodRecord.handle(_connection, record), $completion);
  }

  @Override
  public Object deletePeriod(@NonNull final String id,
      @NonNull final Continuation<? super Unit> $completion) {
    // Removes the period with that id for any person, since no personId condition is applied.
    return __execute("DELETE FROM periods WHERE id = ?", id, $completion);
  }

  // --- reminder events ---

  @Override
  public Flow<List<ReminderEvent>> observeEvents() {
    // Sorts newest first by atEpoch and returns every event of every person, with no row limit.
    return __observe("SELECT * FROM reminder_events ORDER BY atEpoch DESC", "reminder_events", LocalDao_Impl::__readReminderEvent);
  }

  @Override
  public Object legacyEvent(@NonNull final String id,
      @NonNull final Continuation<? super ReminderEvent> $completion) {
    // Returns null when no event has this id.
    return __single("SELECT * FROM reminder_events WHERE id = ?", id, LocalDao_Impl::__readReminderEvent, $completion);
  }

  @Override
  public Object insertLegacyEvent(@NonNull final ReminderEvent record,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfReminderEvent.insert(_connection, record);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object updateLegacyEvent(@NonNull final ReminderEvent record,
      @NonNull final Continuation<? super Integer> $completion) {
    // Returns the number of rows changed, 0 when no event has the record's id.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> __updateAdapterOfReminderEvent.handle(_connection, record), $completion);
  }

  @Override
  public Object deleteEvents(@NonNull final String id,
      @NonNull final Continuation<? super Unit> $completion) {
    // Matches the event's own id column, so at most the one event with that id is deleted.
    // PersonOwnedRecordsDao.deleteEvents matches reminderId instead.
    return __execute("DELETE FROM reminder_events WHERE id = ?", id, $completion);
  }

  // --- whole-table clears ---

  @Override
  public Object clearReminders(@NonNull final Continuation<? super Unit> $completion) {
    // Each clear deletes every row of its table for all persons at once and binds no argument.
    return __execute("DELETE FROM reminders", null, $completion);
  }

  @Override
  public Object clearDelivery(@NonNull final Continuation<? super Unit> $completion) {
    return __execute("DELETE FROM delivery", null, $completion);
  }

  @Override
  public Object clearChecklist(@NonNull final Continuation<? super Unit> $completion) {
    return __execute("DELETE FROM checklist", null, $completion);
  }

  @Override
  public Object clearLearning(@NonNull final Continuation<? super Unit> $completion) {
    return __execute("DELETE FROM learning", null, $completion);
  }

  @Override
  public Object clearPeriods(@NonNull final Continuation<? super Unit> $completion) {
    return __execute("DELETE FROM periods", null, $completion);
  }

  @Override
  public Object clearEvents(@NonNull final Continuation<? super Unit> $completion) {
    return __execute("DELETE FROM reminder_events", null, $completion);
  }

  // --- shared statement helpers ---

  // A Flow that re-runs the query, with no arguments, each time the named table changes.
  private <T> Flow<List<T>> __observe(final String _sql, final String table,
      final Function1<SQLiteStatement, T> read) {
    // The false asks for no transaction around the read. The Flow runs the query when collected
    // and again after each write that touches the table, emitting the whole list each time.
    return FlowUtil.createFlow(__db, false, new String[] {table}, (_connection) -> __readAll(_connection, _sql, null, read));
  }

  private <T> Object __list(final String _sql, final String arg,
      final Function1<SQLiteStatement, T> read, final Continuation<? super List<T>> $completion) {
    // Runs read-only and outside a transaction, unlike the writes, which each run in a write
    // transaction.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> __readAll(_connection, _sql, arg, read), $completion);
  }

  // Returns the first matching row, or null when there is none.
  private <T> Object __single(final String _sql, final String arg,
      final Function1<SQLiteStatement, T> read, final Continuation<? super T> $completion) {
    // Runs read-only and without a transaction, like __list.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Every caller passes null exactly when its SQL has no placeholder, such as the id 0
        // delivery query, and passes a string when it has one.
        if (arg != null) {
          _stmt.bindText(1, arg);
        }
        // step moves to the first row. If it returns false there is no row and null is returned;
        // any further matching rows are left unread.
        return _stmt.step() ? read.invoke(_stmt) : null;
      } finally {
        // Closing in finally releases the statement even when read throws.
        _stmt.close();
      }
    }, $completion);
  }

  private static <T> List<T> __readAll(final SQLiteConnection _connection, final String _sql,
      final String arg, final Function1<SQLiteStatement, T> read) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      if (arg != null) {
        _stmt.bindText(1, arg);
      }
      final List<T> _result = new ArrayList<T>();
      // Each step moves to the next row. read is called while the statement sits on that row, so
      // it must copy values out rather than keep the statement.
      while (_stmt.step()) {
        _result.add(read.invoke(_stmt));
      }
      // An empty result gives an empty list, never null.
      return _result;
    } finally {
      _stmt.close();
    }
  }

  // Runs one write statement, with an optional text argument, in a write transaction.
  private Object __execute(final String _sql, final String arg,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (arg != null) {
          _stmt.bindText(1, arg);
        }
        // One step runs the whole DELETE. Its result is not used, so no affected-row count is
        // returned.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // --- binders: placeholders follow the column lists above ---

  private static void __bindReminderRecord(final SQLiteStatement statement,
      final ReminderRecord entity) {
    statement.bindText(1, entity.getId());
    // kind is an int widened to a long, and the reader narrows it back with an int cast.
    statement.bindLong(2, entity.getKind());
    statement.bindText(3, entity.getTargetLocal());
    statement.bindLong(4, entity.getEnabled() ? 1 : 0);
    statement.bindLong(5, entity.getCompleted() ? 1 : 0);
    statement.bindLong(6, entity.getNotified() ? 1 : 0);
    statement.bindText(7, entity.getTitle());
    statement.bindText(8, entity.getRecurrence());
    statement.bindText(9, entity.getWeekdays());
    statement.bindText(10, entity.getZoneId());
    statement.bindText(11, entity.getClockTime());
    statement.bindLong(12, entity.getQuietHours() ? 1 : 0);
    statement.bindText(13, entity.getRevision());
    statement.bindText(14, entity.getPersonId());
  }

  private static void __bindPeriodRecord(final SQLiteStatement statement,
      final PeriodRecord entity) {
    statement.bindText(1, entity.getId());
    statement.bindText(2, entity.getStartDate());
    // A null endDate, which PeriodRecord uses for an ongoing period, is stored as SQL NULL rather
    // than text.
    if (entity.getEndDate() == null) {
      statement.bindNull(3);
    } else {
      statement.bindText(3, entity.getEndDate());
    }
    statement.bindText(4, entity.getFlow());
    // pain is nullable too. A present value is unboxed from Integer and bound as a long.
    if (entity.getPain() == null) {
      statement.bindNull(5);
    } else {
      statement.bindLong(5, entity.getPain());
    }
    statement.bindText(6, entity.getNotes());
    statement.bindLong(7, entity.getUpdatedAt());
    statement.bindText(8, entity.getPersonId());
    statement.bindText(9, entity.getSymptoms());
  }

  private static void __bindReminderEvent(final SQLiteStatement statement,
      final ReminderEvent entity) {
    statement.bindText(1, entity.getId());
    statement.bindText(2, entity.getReminderId());
    statement.bindText(3, entity.getOccurrence());
    statement.bindText(4, entity.getState());
    statement.bindLong(5, entity.getAtEpoch());
    statement.bindText(6, entity.getPersonId());
  }

  // --- row readers: columns are found by name, since SELECT * returns them in table order ---

  private static ReminderRecord __readReminderRecord(final SQLiteStatement _stmt) {
    // Arguments follow the order of ReminderRecord's constructor, not the table. A column missing
    // from the result makes getColumnIndexOrThrow throw.
    return new ReminderRecord(
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id")),
        (int) (_stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind"))),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "targetLocal")),
        _stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled")) != 0,
        _stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "completed")) != 0,
        _stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "notified")) != 0,
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recurrence")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "weekdays")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "zoneId")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clockTime")),
        _stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "quietHours")) != 0,
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId")));
  }

  private static LearningRecord __readLearningRecord(final SQLiteStatement _stmt) {
    return new LearningRecord(
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lessonId")),
        _stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "saved")) != 0,
        _stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "completed")) != 0);
  }

  // endDate and pain are the nullable columns.
  private static PeriodRecord __readPeriodRecord(final SQLiteStatement _stmt) {
    // These two indexes are looked up once because each is used twice, first for isNull and then
    // for the value.
    final int _columnIndexOfEndDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endDate");
    final int _columnIndexOfPain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pain");
    return new PeriodRecord(
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startDate")),
        _stmt.isNull(_columnIndexOfEndDate) ? null : _stmt.getText(_columnIndexOfEndDate),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "flow")),
        _stmt.isNull(_columnIndexOfPain) ? null : (int) (_stmt.getLong(_columnIndexOfPain)),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "notes")),
        _stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "symptoms")));
  }

  private static ReminderEvent __readReminderEvent(final SQLiteStatement _stmt) {
    return new ReminderEvent(
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reminderId")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "occurrence")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state")),
        _stmt.getLong(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "atEpoch")),
        _stmt.getText(SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId")));
  }

  // Returns an empty list because every column maps directly to text, integer or boolean fields
  // without type converters.
  public static @NonNull List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
