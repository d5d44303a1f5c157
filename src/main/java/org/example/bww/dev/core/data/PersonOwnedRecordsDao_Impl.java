/*
 * Stores and reads three kinds of rows for one person at a time: reminders, periods and reminder
 * events. Each lives in its own SQLite table, and every query and write filters on a personId
 * column so that rows of different people never mix. The constructor builds four insert adapters;
 * each pairs an INSERT statement with a binder that copies entity getters into numbered
 * placeholders, and the insert methods hand an adapter a connection. Reads come as Flows that
 * re-run their SELECT whenever the named table changes, or as suspending calls that run once.
 * Updates and deletes run as write transactions and return how many rows the statement changed.
 */
package org.example.bww.dev.core.data;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Silences unchecked, deprecation and removal warnings for the whole class; it has no effect at
 * run time.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class PersonOwnedRecordsDao_Impl implements PersonOwnedRecordsDao {
  // Every method passes this database to DBUtil or FlowUtil, which acquire a connection from it,
  // so no method here opens or closes a connection itself.
  private final RoomDatabase __db;

  // Insert adapter for the reminders table. Its statement uses OR ABORT, so a row that breaks a
  // table constraint makes the insert throw instead of replacing or skipping the existing row.
  private final EntityInsertAdapter<ReminderRecord> __insertAdapterOfReminderRecord;

  // Insert adapter for the periods table, also OR ABORT, binding nine values in the order of its
  // column list.
  private final EntityInsertAdapter<PeriodRecord> __insertAdapterOfPeriodRecord;

  // Strict insert for reminder events, used by insertEvent. A constraint conflict aborts the
  // statement, and the error propagates to the caller.
  private final EntityInsertAdapter<ReminderEvent> __insertAdapterOfReminderEvent;

  // Lenient twin of the adapter above, used by insertEventIfAbsent. It has the same table, columns
  // and binder, but OR IGNORE makes SQLite skip a conflicting row without an error. If the event
  // column list changes, both binders must change together.
  private final EntityInsertAdapter<ReminderEvent> __insertAdapterOfReminderEvent_1;

  // Builds each adapter once. On every insert the adapter itself calls createQuery and bind, so
  // the SQL text and the placeholder positions defined here must agree with each other and with
  // the table schema.
  public PersonOwnedRecordsDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfReminderRecord = new EntityInsertAdapter<ReminderRecord>() {
      @Override
      protected @NonNull String createQuery() {
        // The fourteen column names map one-to-one to placeholders 1 to 14, and bind below must
        // write each value at the position of its name in this list. For example, personId is
        // last, so it goes to 14.
        return "INSERT OR ABORT INTO `reminders` (`id`,`kind`,`targetLocal`,`enabled`,`completed`,`notified`,`title`,`recurrence`,`weekdays`,`zoneId`,`clockTime`,`quietHours`,`revision`,`personId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ReminderRecord entity) {
        // bindText expects a non-null String, so every nullable text getter is checked first and a
        // null is written as an explicit SQL NULL through bindNull.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        // kind is a primitive int, so there is no null branch; it is widened to long and stored as
        // an INTEGER.
        statement.bindLong(2, entity.getKind());
        if (entity.getTargetLocal() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTargetLocal());
        }
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false. The
        // read methods turn any nonzero value back into true.
        final int _tmp = entity.getEnabled() ? 1 : 0;
        statement.bindLong(4, _tmp);
        final int _tmp_1 = entity.getCompleted() ? 1 : 0;
        statement.bindLong(5, _tmp_1);
        final int _tmp_2 = entity.getNotified() ? 1 : 0;
        statement.bindLong(6, _tmp_2);
        if (entity.getTitle() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getTitle());
        }
        if (entity.getRecurrence() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getRecurrence());
        }
        if (entity.getWeekdays() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getWeekdays());
        }
        if (entity.getZoneId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getZoneId());
        }
        if (entity.getClockTime() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getClockTime());
        }
        // quietHours sits at position 12, between two text columns. Reordering the column list
        // means renumbering this call as well.
        final int _tmp_3 = entity.getQuietHours() ? 1 : 0;
        statement.bindLong(12, _tmp_3);
        if (entity.getRevision() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getRevision());
        }
        if (entity.getPersonId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getPersonId());
        }
      }
    };
    // Periods binder: the placeholders follow the column list in createQuery, from id at 1 to
    // symptoms at 9, with personId at 8 just before symptoms.
    this.__insertAdapterOfPeriodRecord = new EntityInsertAdapter<PeriodRecord>() {
      @Override
      protected @NonNull String createQuery() {
        return "INSERT OR ABORT INTO `periods` (`id`,`startDate`,`endDate`,`flow`,`pain`,`notes`,`updatedAt`,`personId`,`symptoms`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PeriodRecord entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getStartDate() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getStartDate());
        }
        if (entity.getEndDate() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getEndDate());
        }
        if (entity.getFlow() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getFlow());
        }
        // pain is a boxed Integer. A null becomes SQL NULL; any other value is unboxed and widened
        // for bindLong, so 3 is stored as INTEGER 3.
        if (entity.getPain() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getPain());
        }
        if (entity.getNotes() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getNotes());
        }
        // updatedAt is a primitive long, so it is always bound as a number and never as NULL.
        statement.bindLong(7, entity.getUpdatedAt());
        if (entity.getPersonId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getPersonId());
        }
        if (entity.getSymptoms() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getSymptoms());
        }
      }
    };
    // Event binder with six placeholders. reminderId at 2 holds the id of the reminder the event
    // belongs to, which deleteEvents later matches on.
    this.__insertAdapterOfReminderEvent = new EntityInsertAdapter<ReminderEvent>() {
      @Override
      protected @NonNull String createQuery() {
        return "INSERT OR ABORT INTO `reminder_events` (`id`,`reminderId`,`occurrence`,`state`,`atEpoch`,`personId`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ReminderEvent entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getReminderId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getReminderId());
        }
        if (entity.getOccurrence() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getOccurrence());
        }
        if (entity.getState() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getState());
        }
        // atEpoch is a primitive long bound directly. The event readers order by this column.
        statement.bindLong(5, entity.getAtEpoch());
        if (entity.getPersonId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getPersonId());
        }
      }
    };
    this.__insertAdapterOfReminderEvent_1 = new EntityInsertAdapter<ReminderEvent>() {
      @Override
      protected @NonNull String createQuery() {
        // The only difference from the adapter above is OR IGNORE instead of OR ABORT. On a
        // conflict SQLite leaves the table unchanged and reports no error.
        return "INSERT OR IGNORE INTO `reminder_events` (`id`,`reminderId`,`occurrence`,`state`,`atEpoch`,`personId`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ReminderEvent entity) {
        // The bind order is identical to the strict event adapter, because both share the same
        // column list.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getReminderId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getReminderId());
        }
        if (entity.getOccurrence() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getOccurrence());
        }
        if (entity.getState() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getState());
        }
        statement.bindLong(5, entity.getAtEpoch());
        if (entity.getPersonId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getPersonId());
        }
      }
    };
  }

  // Runs as a write (the read-only flag is false) inside a transaction and returns Unit on
  // success. A constraint violation raised by OR ABORT surfaces as an exception from the suspend
  // call, and the transaction does not commit.
  @Override
  public Object insertReminder(@NonNull final ReminderRecord record,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The adapter prepares its statement on this connection, binds the record, steps it and
      // closes it, all inside the surrounding transaction.
      __insertAdapterOfReminderRecord.insert(_connection, record);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Same write path as insertReminder, but for the periods table through the periods adapter.
  @Override
  public Object insertPeriod(@NonNull final PeriodRecord record,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPeriodRecord.insert(_connection, record);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Strict insert: a duplicate or otherwise conflicting event throws instead of being skipped.
  @Override
  public Object insertEvent(@NonNull final ReminderEvent event,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfReminderEvent.insert(_connection, event);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Returns the rowid of the new event, or -1 when OR IGNORE skipped the row because of a
  // conflict. A caller can therefore tell a first insert (for example 7) from a repeat (-1)
  // without a separate lookup.
  @Override
  public Object insertEventIfAbsent(@NonNull final ReminderEvent event,
      @NonNull final Continuation<? super Long> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // insertAndReturnId steps the statement and then reads the changed-row count and last
      // inserted rowid from the same connection. That is why it has to run on the connection of
      // this transaction.
      return __insertAdapterOfReminderEvent_1.insertAndReturnId(_connection, event);
    }, $completion);
  }

  // Each time the reminders table is written, even for another person's rows, the query re-runs
  // and emits a fresh list, because invalidation is tracked per table and not per person.
  @Override
  public Flow<List<ReminderRecord>> reminders(@NonNull final String personId) {
    // Rows are sorted by targetLocal as stored. Text compares lexically, and in ascending SQLite
    // order NULL values come first.
    final String _sql = "SELECT * FROM reminders WHERE personId = ? ORDER BY targetLocal";
    // false means the query is not wrapped in a transaction. The array names the tables whose
    // changes trigger a re-run.
    return FlowUtil.createFlow(__db, false, new String[] {"reminders"}, (_connection) -> {
      // The statement is prepared anew on every run of the query, so each emission binds and steps
      // its own statement.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // personId is declared non-null, but a null would be bound as NULL. Because personId =
        // NULL is never true in SQL, the result would then be an empty list.
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        // Columns are found by name instead of fixed positions because SELECT * returns them in
        // table order. getColumnIndexOrThrow throws if a column the entity needs is missing.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfTargetLocal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "targetLocal");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfCompleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "completed");
        final int _columnIndexOfNotified = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "notified");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfRecurrence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recurrence");
        final int _columnIndexOfWeekdays = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "weekdays");
        final int _columnIndexOfZoneId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "zoneId");
        final int _columnIndexOfClockTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clockTime");
        final int _columnIndexOfQuietHours = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "quietHours");
        final int _columnIndexOfRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision");
        final int _columnIndexOfPersonId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId");
        // A new list is built on every run, so each emission is a separate list object.
        final List<ReminderRecord> _result = new ArrayList<ReminderRecord>();
        // step returns true once per row and false when the rows run out. With no matching rows
        // the loop never runs and an empty list, never null, is returned.
        while (_stmt.step()) {
          final ReminderRecord _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final int _tmpKind;
          // kind is read as a 64-bit integer and narrowed to int, and the cast keeps only the low
          // 32 bits.
          _tmpKind = (int) (_stmt.getLong(_columnIndexOfKind));
          final String _tmpTargetLocal;
          if (_stmt.isNull(_columnIndexOfTargetLocal)) {
            _tmpTargetLocal = null;
          } else {
            _tmpTargetLocal = _stmt.getText(_columnIndexOfTargetLocal);
          }
          final boolean _tmpEnabled;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfEnabled));
          // Any nonzero stored value reads as true, for example 1 or 2. Only 0 reads as false, and
          // so does NULL, which getLong returns as 0.
          _tmpEnabled = _tmp != 0;
          final boolean _tmpCompleted;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCompleted));
          _tmpCompleted = _tmp_1 != 0;
          final boolean _tmpNotified;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfNotified));
          _tmpNotified = _tmp_2 != 0;
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpRecurrence;
          if (_stmt.isNull(_columnIndexOfRecurrence)) {
            _tmpRecurrence = null;
          } else {
            _tmpRecurrence = _stmt.getText(_columnIndexOfRecurrence);
          }
          final String _tmpWeekdays;
          if (_stmt.isNull(_columnIndexOfWeekdays)) {
            _tmpWeekdays = null;
          } else {
            _tmpWeekdays = _stmt.getText(_columnIndexOfWeekdays);
          }
          final String _tmpZoneId;
          if (_stmt.isNull(_columnIndexOfZoneId)) {
            _tmpZoneId = null;
          } else {
            _tmpZoneId = _stmt.getText(_columnIndexOfZoneId);
          }
          final String _tmpClockTime;
          if (_stmt.isNull(_columnIndexOfClockTime)) {
            _tmpClockTime = null;
          } else {
            _tmpClockTime = _stmt.getText(_columnIndexOfClockTime);
          }
          final boolean _tmpQuietHours;
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfQuietHours));
          _tmpQuietHours = _tmp_3 != 0;
          final String _tmpRevision;
          if (_stmt.isNull(_columnIndexOfRevision)) {
            _tmpRevision = null;
          } else {
            _tmpRevision = _stmt.getText(_columnIndexOfRevision);
          }
          final String _tmpPersonId;
          if (_stmt.isNull(_columnIndexOfPersonId)) {
            _tmpPersonId = null;
          } else {
            _tmpPersonId = _stmt.getText(_columnIndexOfPersonId);
          }
          // The arguments follow the column list, id first and personId last, and must match the
          // parameter order of ReminderRecord's constructor.
          _item = new ReminderRecord(_tmpId,_tmpKind,_tmpTargetLocal,_tmpEnabled,_tmpCompleted,_tmpNotified,_tmpTitle,_tmpRecurrence,_tmpWeekdays,_tmpZoneId,_tmpClockTime,_tmpQuietHours,_tmpRevision,_tmpPersonId);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup, a step or
        // a getter throws.
        _stmt.close();
      }
    });
  }

  // One-shot counterpart of reminders: the same SQL and row mapping, run once and returned through
  // the suspend call instead of being observed.
  @Override
  public Object allReminders(@NonNull final String personId,
      @NonNull final Continuation<? super List<ReminderRecord>> $completion) {
    final String _sql = "SELECT * FROM reminders WHERE personId = ? ORDER BY targetLocal";
    // The flags mean read-only and no transaction, the same as for every single-read method here,
    // as opposed to the false/true pair the writes use.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfTargetLocal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "targetLocal");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfCompleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "completed");
        final int _columnIndexOfNotified = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "notified");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfRecurrence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recurrence");
        final int _columnIndexOfWeekdays = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "weekdays");
        final int _columnIndexOfZoneId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "zoneId");
        final int _columnIndexOfClockTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clockTime");
        final int _columnIndexOfQuietHours = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "quietHours");
        final int _columnIndexOfRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision");
        final int _columnIndexOfPersonId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId");
        final List<ReminderRecord> _result = new ArrayList<ReminderRecord>();
        // Same row loop as in reminders. A change to how a column is mapped must be made in all
        // three reminder readers.
        while (_stmt.step()) {
          final ReminderRecord _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final int _tmpKind;
          _tmpKind = (int) (_stmt.getLong(_columnIndexOfKind));
          final String _tmpTargetLocal;
          if (_stmt.isNull(_columnIndexOfTargetLocal)) {
            _tmpTargetLocal = null;
          } else {
            _tmpTargetLocal = _stmt.getText(_columnIndexOfTargetLocal);
          }
          final boolean _tmpEnabled;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfEnabled));
          _tmpEnabled = _tmp != 0;
          final boolean _tmpCompleted;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCompleted));
          _tmpCompleted = _tmp_1 != 0;
          final boolean _tmpNotified;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfNotified));
          _tmpNotified = _tmp_2 != 0;
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpRecurrence;
          if (_stmt.isNull(_columnIndexOfRecurrence)) {
            _tmpRecurrence = null;
          } else {
            _tmpRecurrence = _stmt.getText(_columnIndexOfRecurrence);
          }
          final String _tmpWeekdays;
          if (_stmt.isNull(_columnIndexOfWeekdays)) {
            _tmpWeekdays = null;
          } else {
            _tmpWeekdays = _stmt.getText(_columnIndexOfWeekdays);
          }
          final String _tmpZoneId;
          if (_stmt.isNull(_columnIndexOfZoneId)) {
            _tmpZoneId = null;
          } else {
            _tmpZoneId = _stmt.getText(_columnIndexOfZoneId);
          }
          final String _tmpClockTime;
          if (_stmt.isNull(_columnIndexOfClockTime)) {
            _tmpClockTime = null;
          } else {
            _tmpClockTime = _stmt.getText(_columnIndexOfClockTime);
          }
          final boolean _tmpQuietHours;
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfQuietHours));
          _tmpQuietHours = _tmp_3 != 0;
          final String _tmpRevision;
          if (_stmt.isNull(_columnIndexOfRevision)) {
            _tmpRevision = null;
          } else {
            _tmpRevision = _stmt.getText(_columnIndexOfRevision);
          }
          final String _tmpPersonId;
          if (_stmt.isNull(_columnIndexOfPersonId)) {
            _tmpPersonId = null;
          } else {
            _tmpPersonId = _stmt.getText(_columnIndexOfPersonId);
          }
          _item = new ReminderRecord(_tmpId,_tmpKind,_tmpTargetLocal,_tmpEnabled,_tmpCompleted,_tmpNotified,_tmpTitle,_tmpRecurrence,_tmpWeekdays,_tmpZoneId,_tmpClockTime,_tmpQuietHours,_tmpRevision,_tmpPersonId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Looks up one reminder by both personId and id, so an id that belongs to another person yields
  // null instead of that row.
  @Override
  public Object reminder(@NonNull final String personId, @NonNull final String id,
      @NonNull final Continuation<? super ReminderRecord> $completion) {
    // LIMIT 1 stops after the first match; if several rows matched, only the first one SQLite
    // returns would be mapped.
    final String _sql = "SELECT * FROM reminders WHERE personId = ? AND id = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        // Placeholder order follows the SQL text: personId is 1 and id is 2.
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfTargetLocal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "targetLocal");
        final int _columnIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
        final int _columnIndexOfCompleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "completed");
        final int _columnIndexOfNotified = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "notified");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfRecurrence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recurrence");
        final int _columnIndexOfWeekdays = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "weekdays");
        final int _columnIndexOfZoneId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "zoneId");
        final int _columnIndexOfClockTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clockTime");
        final int _columnIndexOfQuietHours = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "quietHours");
        final int _columnIndexOfRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision");
        final int _columnIndexOfPersonId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId");
        final ReminderRecord _result;
        // A single step instead of a loop: true means a row was found and is mapped, and false
        // leaves the result null.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final int _tmpKind;
          _tmpKind = (int) (_stmt.getLong(_columnIndexOfKind));
          final String _tmpTargetLocal;
          if (_stmt.isNull(_columnIndexOfTargetLocal)) {
            _tmpTargetLocal = null;
          } else {
            _tmpTargetLocal = _stmt.getText(_columnIndexOfTargetLocal);
          }
          final boolean _tmpEnabled;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfEnabled));
          _tmpEnabled = _tmp != 0;
          final boolean _tmpCompleted;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCompleted));
          _tmpCompleted = _tmp_1 != 0;
          final boolean _tmpNotified;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfNotified));
          _tmpNotified = _tmp_2 != 0;
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpRecurrence;
          if (_stmt.isNull(_columnIndexOfRecurrence)) {
            _tmpRecurrence = null;
          } else {
            _tmpRecurrence = _stmt.getText(_columnIndexOfRecurrence);
          }
          final String _tmpWeekdays;
          if (_stmt.isNull(_columnIndexOfWeekdays)) {
            _tmpWeekdays = null;
          } else {
            _tmpWeekdays = _stmt.getText(_columnIndexOfWeekdays);
          }
          final String _tmpZoneId;
          if (_stmt.isNull(_columnIndexOfZoneId)) {
            _tmpZoneId = null;
          } else {
            _tmpZoneId = _stmt.getText(_columnIndexOfZoneId);
          }
          final String _tmpClockTime;
          if (_stmt.isNull(_columnIndexOfClockTime)) {
            _tmpClockTime = null;
          } else {
            _tmpClockTime = _stmt.getText(_columnIndexOfClockTime);
          }
          final boolean _tmpQuietHours;
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfQuietHours));
          _tmpQuietHours = _tmp_3 != 0;
          final String _tmpRevision;
          if (_stmt.isNull(_columnIndexOfRevision)) {
            _tmpRevision = null;
          } else {
            _tmpRevision = _stmt.getText(_columnIndexOfRevision);
          }
          final String _tmpPersonId;
          if (_stmt.isNull(_columnIndexOfPersonId)) {
            _tmpPersonId = null;
          } else {
            _tmpPersonId = _stmt.getText(_columnIndexOfPersonId);
          }
          _result = new ReminderRecord(_tmpId,_tmpKind,_tmpTargetLocal,_tmpEnabled,_tmpCompleted,_tmpNotified,_tmpTitle,_tmpRecurrence,_tmpWeekdays,_tmpZoneId,_tmpClockTime,_tmpQuietHours,_tmpRevision,_tmpPersonId);
        } else {
          // A missing row is reported as null, not as an exception.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Emits the person's periods with the latest startDate first, and re-runs after any write to the
  // periods table.
  @Override
  public Flow<List<PeriodRecord>> periods(@NonNull final String personId) {
    // DESC orders by the stored startDate value. For text that order is lexical, so values sort
    // chronologically only if their format puts larger units first with fixed-width digits. NULL
    // start dates come last in descending order.
    final String _sql = "SELECT * FROM periods WHERE personId = ? ORDER BY startDate DESC";
    // Only the periods table is observed, so writes to reminders or reminder_events never re-run
    // this query.
    return FlowUtil.createFlow(__db, false, new String[] {"periods"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStartDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startDate");
        final int _columnIndexOfEndDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endDate");
        final int _columnIndexOfFlow = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "flow");
        final int _columnIndexOfPain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pain");
        final int _columnIndexOfNotes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "notes");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfPersonId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId");
        final int _columnIndexOfSymptoms = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "symptoms");
        // One list per run, filled in the order SQLite returns the rows, which is the ORDER BY
        // order.
        final List<PeriodRecord> _result = new ArrayList<PeriodRecord>();
        while (_stmt.step()) {
          final PeriodRecord _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpStartDate;
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmpStartDate = null;
          } else {
            _tmpStartDate = _stmt.getText(_columnIndexOfStartDate);
          }
          final String _tmpEndDate;
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null;
          } else {
            _tmpEndDate = _stmt.getText(_columnIndexOfEndDate);
          }
          final String _tmpFlow;
          if (_stmt.isNull(_columnIndexOfFlow)) {
            _tmpFlow = null;
          } else {
            _tmpFlow = _stmt.getText(_columnIndexOfFlow);
          }
          // pain stays an Integer so that a stored NULL comes back as null instead of 0. Any other
          // value is narrowed from long to int.
          final Integer _tmpPain;
          if (_stmt.isNull(_columnIndexOfPain)) {
            _tmpPain = null;
          } else {
            _tmpPain = (int) (_stmt.getLong(_columnIndexOfPain));
          }
          final String _tmpNotes;
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null;
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes);
          }
          final long _tmpUpdatedAt;
          // updatedAt is read without a null check; a NULL in that column would come back as 0.
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          final String _tmpPersonId;
          if (_stmt.isNull(_columnIndexOfPersonId)) {
            _tmpPersonId = null;
          } else {
            _tmpPersonId = _stmt.getText(_columnIndexOfPersonId);
          }
          final String _tmpSymptoms;
          if (_stmt.isNull(_columnIndexOfSymptoms)) {
            _tmpSymptoms = null;
          } else {
            _tmpSymptoms = _stmt.getText(_columnIndexOfSymptoms);
          }
          // personId comes before symptoms here, matching both the column list and the order
          // PeriodRecord's constructor expects.
          _item = new PeriodRecord(_tmpId,_tmpStartDate,_tmpEndDate,_tmpFlow,_tmpPain,_tmpNotes,_tmpUpdatedAt,_tmpPersonId,_tmpSymptoms);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Single read of the same query as periods, for callers that need a snapshot instead of updates.
  @Override
  public Object allPeriods(@NonNull final String personId,
      @NonNull final Continuation<? super List<PeriodRecord>> $completion) {
    final String _sql = "SELECT * FROM periods WHERE personId = ? ORDER BY startDate DESC";
    // Read-only and without a transaction, like the other one-shot reads.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStartDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startDate");
        final int _columnIndexOfEndDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endDate");
        final int _columnIndexOfFlow = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "flow");
        final int _columnIndexOfPain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pain");
        final int _columnIndexOfNotes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "notes");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfPersonId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId");
        final int _columnIndexOfSymptoms = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "symptoms");
        final List<PeriodRecord> _result = new ArrayList<PeriodRecord>();
        while (_stmt.step()) {
          final PeriodRecord _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpStartDate;
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmpStartDate = null;
          } else {
            _tmpStartDate = _stmt.getText(_columnIndexOfStartDate);
          }
          final String _tmpEndDate;
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null;
          } else {
            _tmpEndDate = _stmt.getText(_columnIndexOfEndDate);
          }
          final String _tmpFlow;
          if (_stmt.isNull(_columnIndexOfFlow)) {
            _tmpFlow = null;
          } else {
            _tmpFlow = _stmt.getText(_columnIndexOfFlow);
          }
          final Integer _tmpPain;
          if (_stmt.isNull(_columnIndexOfPain)) {
            _tmpPain = null;
          } else {
            _tmpPain = (int) (_stmt.getLong(_columnIndexOfPain));
          }
          final String _tmpNotes;
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null;
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes);
          }
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          final String _tmpPersonId;
          if (_stmt.isNull(_columnIndexOfPersonId)) {
            _tmpPersonId = null;
          } else {
            _tmpPersonId = _stmt.getText(_columnIndexOfPersonId);
          }
          final String _tmpSymptoms;
          if (_stmt.isNull(_columnIndexOfSymptoms)) {
            _tmpSymptoms = null;
          } else {
            _tmpSymptoms = _stmt.getText(_columnIndexOfSymptoms);
          }
          _item = new PeriodRecord(_tmpId,_tmpStartDate,_tmpEndDate,_tmpFlow,_tmpPain,_tmpNotes,_tmpUpdatedAt,_tmpPersonId,_tmpSymptoms);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Like reminder, scoped by person and id, so it returns null when the id exists only under
  // another person.
  @Override
  public Object period(@NonNull final String personId, @NonNull final String id,
      @NonNull final Continuation<? super PeriodRecord> $completion) {
    final String _sql = "SELECT * FROM periods WHERE personId = ? AND id = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        // The second placeholder is the period id; its binding must stay after personId to match
        // the SQL.
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfStartDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startDate");
        final int _columnIndexOfEndDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endDate");
        final int _columnIndexOfFlow = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "flow");
        final int _columnIndexOfPain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pain");
        final int _columnIndexOfNotes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "notes");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfPersonId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId");
        final int _columnIndexOfSymptoms = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "symptoms");
        final PeriodRecord _result;
        // One step at most: a found row is mapped, otherwise the result stays null.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpStartDate;
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmpStartDate = null;
          } else {
            _tmpStartDate = _stmt.getText(_columnIndexOfStartDate);
          }
          final String _tmpEndDate;
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null;
          } else {
            _tmpEndDate = _stmt.getText(_columnIndexOfEndDate);
          }
          final String _tmpFlow;
          if (_stmt.isNull(_columnIndexOfFlow)) {
            _tmpFlow = null;
          } else {
            _tmpFlow = _stmt.getText(_columnIndexOfFlow);
          }
          final Integer _tmpPain;
          if (_stmt.isNull(_columnIndexOfPain)) {
            _tmpPain = null;
          } else {
            _tmpPain = (int) (_stmt.getLong(_columnIndexOfPain));
          }
          final String _tmpNotes;
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null;
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes);
          }
          final long _tmpUpdatedAt;
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          final String _tmpPersonId;
          if (_stmt.isNull(_columnIndexOfPersonId)) {
            _tmpPersonId = null;
          } else {
            _tmpPersonId = _stmt.getText(_columnIndexOfPersonId);
          }
          final String _tmpSymptoms;
          if (_stmt.isNull(_columnIndexOfSymptoms)) {
            _tmpSymptoms = null;
          } else {
            _tmpSymptoms = _stmt.getText(_columnIndexOfSymptoms);
          }
          _result = new PeriodRecord(_tmpId,_tmpStartDate,_tmpEndDate,_tmpFlow,_tmpPain,_tmpNotes,_tmpUpdatedAt,_tmpPersonId,_tmpSymptoms);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Emits at most 50 of the person's events, largest atEpoch first. Older events remain in the
  // table and are returned only by allEvents.
  @Override
  public Flow<List<ReminderEvent>> events(@NonNull final String personId) {
    // LIMIT applies after ORDER BY, so with 60 events the 10 with the smallest atEpoch are left
    // out. Rows with equal atEpoch have no defined order between them.
    final String _sql = "SELECT * FROM reminder_events WHERE personId = ? ORDER BY atEpoch DESC LIMIT 50";
    // Only reminder_events is observed, so changes to reminders alone do not re-run this query.
    return FlowUtil.createFlow(__db, false, new String[] {"reminder_events"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfReminderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reminderId");
        final int _columnIndexOfOccurrence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "occurrence");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfAtEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "atEpoch");
        final int _columnIndexOfPersonId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId");
        final List<ReminderEvent> _result = new ArrayList<ReminderEvent>();
        while (_stmt.step()) {
          final ReminderEvent _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpReminderId;
          if (_stmt.isNull(_columnIndexOfReminderId)) {
            _tmpReminderId = null;
          } else {
            _tmpReminderId = _stmt.getText(_columnIndexOfReminderId);
          }
          final String _tmpOccurrence;
          if (_stmt.isNull(_columnIndexOfOccurrence)) {
            _tmpOccurrence = null;
          } else {
            _tmpOccurrence = _stmt.getText(_columnIndexOfOccurrence);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final long _tmpAtEpoch;
          // atEpoch is read without a null check, so a NULL would come back as 0 and sort as the
          // oldest.
          _tmpAtEpoch = _stmt.getLong(_columnIndexOfAtEpoch);
          final String _tmpPersonId;
          if (_stmt.isNull(_columnIndexOfPersonId)) {
            _tmpPersonId = null;
          } else {
            _tmpPersonId = _stmt.getText(_columnIndexOfPersonId);
          }
          // The arguments follow the column list, with reminderId second and personId last, as
          // ReminderEvent's constructor takes them.
          _item = new ReminderEvent(_tmpId,_tmpReminderId,_tmpOccurrence,_tmpState,_tmpAtEpoch,_tmpPersonId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Same mapping as events, but with no LIMIT: it returns every event of the person, so the result
  // grows with the stored history.
  @Override
  public Object allEvents(@NonNull final String personId,
      @NonNull final Continuation<? super List<ReminderEvent>> $completion) {
    // Unlike the SQL in events, this one has no LIMIT clause. Both sort newest first.
    final String _sql = "SELECT * FROM reminder_events WHERE personId = ? ORDER BY atEpoch DESC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfReminderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reminderId");
        final int _columnIndexOfOccurrence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "occurrence");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfAtEpoch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "atEpoch");
        final int _columnIndexOfPersonId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId");
        final List<ReminderEvent> _result = new ArrayList<ReminderEvent>();
        while (_stmt.step()) {
          final ReminderEvent _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpReminderId;
          if (_stmt.isNull(_columnIndexOfReminderId)) {
            _tmpReminderId = null;
          } else {
            _tmpReminderId = _stmt.getText(_columnIndexOfReminderId);
          }
          final String _tmpOccurrence;
          if (_stmt.isNull(_columnIndexOfOccurrence)) {
            _tmpOccurrence = null;
          } else {
            _tmpOccurrence = _stmt.getText(_columnIndexOfOccurrence);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final long _tmpAtEpoch;
          _tmpAtEpoch = _stmt.getLong(_columnIndexOfAtEpoch);
          final String _tmpPersonId;
          if (_stmt.isNull(_columnIndexOfPersonId)) {
            _tmpPersonId = null;
          } else {
            _tmpPersonId = _stmt.getText(_columnIndexOfPersonId);
          }
          _item = new ReminderEvent(_tmpId,_tmpReminderId,_tmpOccurrence,_tmpState,_tmpAtEpoch,_tmpPersonId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Overwrites every editable column of one reminder in a single statement; there is no partial
  // update, so callers pass the current values for fields they leave alone. It returns the
  // changed-row count: 1 when the person has a reminder with that id, 0 when nothing matches. id
  // and personId themselves are never changed.
  @Override
  public Object updateReminder(@NonNull final String personId, @NonNull final String id,
      final int kind, final String target, final boolean enabled, final boolean completed,
      final boolean notified, final String title, final String recurrence, final String weekdays,
      final String zoneId, final String clockTime, final boolean quiet, final String revision,
      @NonNull final Continuation<? super Integer> $completion) {
    // The WHERE clause lists id before personId, the reverse of the other statements here, so id
    // binds to 13 and personId to 14.
    final String _sql = "UPDATE reminders SET kind=?, targetLocal=?, enabled=?, completed=?, notified=?, title=?, recurrence=?, weekdays=?, zoneId=?, clockTime=?, quietHours=?, revision=? WHERE id=? AND personId=?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The statement is prepared on the writer connection of this transaction, which is why the
      // changed-row count read after the step refers to this UPDATE.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, kind);
        _argIndex = 2;
        if (target == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, target);
        }
        _argIndex = 3;
        // Flags are stored as 1 or 0, the same way the insert binder writes them, so readers see
        // the same values either way.
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 4;
        final int _tmp_1 = completed ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp_1);
        _argIndex = 5;
        final int _tmp_2 = notified ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp_2);
        _argIndex = 6;
        if (title == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, title);
        }
        _argIndex = 7;
        if (recurrence == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, recurrence);
        }
        _argIndex = 8;
        if (weekdays == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, weekdays);
        }
        _argIndex = 9;
        if (zoneId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, zoneId);
        }
        _argIndex = 10;
        if (clockTime == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, clockTime);
        }
        _argIndex = 11;
        // quiet fills the quietHours column at position 11; the parameter and column names differ,
        // but the position is what matters.
        final int _tmp_3 = quiet ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp_3);
        _argIndex = 12;
        if (revision == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, revision);
        }
        _argIndex = 13;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 14;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        // An UPDATE returns no rows, so one step executes it.
        _stmt.step();
        // Reads how many rows the last statement on this connection changed: for example 1 after a
        // match and 0 when the id or person did not match.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes one reminder of the person and returns 1 when it existed and 0 otherwise. The
  // statement itself targets only the reminders table.
  @Override
  public Object deleteReminder(@NonNull final String personId, @NonNull final String id,
      @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM reminders WHERE personId = ? AND id = ?";
    // Deletes run as writes inside a transaction, like the inserts and updates.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // One step runs the DELETE; nothing is read back from the statement itself.
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes all reminders of one person and returns how many were removed, for example 12 for a
  // person with twelve reminders and 0 for none.
  @Override
  public Object eraseReminders(@NonNull final String personId,
      @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM reminders WHERE personId = ?";
    // Without a row limit, this removes every reminders row whose personId matches, in one
    // statement.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Replaces all editable fields of one period row. updatedAt is stored exactly as the caller
  // passes it, since nothing here computes it.
  @Override
  public Object updatePeriod(@NonNull final String personId, @NonNull final String id,
      final String startDate, final String endDate, final String flow, final Integer pain,
      final String notes, final long updatedAt, final String symptoms,
      @NonNull final Continuation<? super Integer> $completion) {
    // personId comes before id in this WHERE clause, so they bind to 8 and 9 after the seven SET
    // values.
    final String _sql = "UPDATE periods SET startDate=?, endDate=?, flow=?, pain=?, notes=?, updatedAt=?, symptoms=? WHERE personId=? AND id=?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (startDate == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, startDate);
        }
        _argIndex = 2;
        if (endDate == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, endDate);
        }
        _argIndex = 3;
        if (flow == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, flow);
        }
        _argIndex = 4;
        // A null pain writes SQL NULL and clears any earlier value, because every SET column is
        // always written.
        if (pain == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, pain);
        }
        _argIndex = 5;
        if (notes == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, notes);
        }
        _argIndex = 6;
        // updatedAt is primitive, so this position always receives a number.
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 7;
        if (symptoms == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, symptoms);
        }
        _argIndex = 8;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        _argIndex = 9;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // One step runs the UPDATE, and the count comes from the same connection right after it.
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes one period of the person and returns 1 or 0; an id that belongs to another person
  // changes nothing.
  @Override
  public Object deletePeriod(@NonNull final String personId, @NonNull final String id,
      @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM periods WHERE personId = ? AND id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes every period of the person in one statement and returns the number removed, which is 0
  // if there were none.
  @Override
  public Object erasePeriods(@NonNull final String personId,
      @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM periods WHERE personId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // The id parameter is matched against reminderId, not against the event's own id. It therefore
  // deletes every event of one reminder for that person and returns a count that can exceed 1, for
  // example 4 for a reminder with four recorded events.
  @Override
  public Object deleteEvents(@NonNull final String personId, @NonNull final String id,
      @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM reminder_events WHERE personId = ? AND reminderId = ?";
    // Runs as a write transaction, so any Flow from events that is being observed re-runs after
    // the commit.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes all events of the person, whatever reminder they belong to, and returns how many rows
  // went.
  @Override
  public Object eraseEvents(@NonNull final String personId,
      @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM reminder_events WHERE personId = ?";
    // Same write path as the other erase methods, but on reminder_events.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns an empty list because every column here is bound directly as text or an integer, so no
  // type converter classes are needed.
  public static @NonNull List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
