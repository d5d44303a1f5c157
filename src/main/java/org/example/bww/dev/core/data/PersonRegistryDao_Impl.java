/*
 * Stores and reads people, their consent records and access-audit entries in three SQLite tables
 * through Room. Each insert method pairs one prebuilt insert adapter with a write transaction.
 * Each one-shot read prepares a statement, binds the id arguments, maps every row by column name
 * into a record object and then closes the statement. The observe methods wrap the same mapping in
 * a Flow that reruns when its watched table changes. All methods share the one database handle
 * passed to the constructor, and the suspend-style methods take a Continuation so Kotlin callers
 * can await them.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class PersonRegistryDao_Impl implements PersonRegistryDao {
  // Database handle shared by every method; it supplies connections for the suspend calls and
  // change tracking for the Flows.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insertPerson call, so the SQL text and the
  // binding order are defined in one place; the consent and audit adapters below follow the same
  // pattern.
  private final EntityInsertAdapter<PersonRegistryRecord> __insertAdapterOfPersonRegistryRecord;

  private final EntityInsertAdapter<PersonConsentRecord> __insertAdapterOfPersonConsentRecord;

  private final EntityInsertAdapter<PersonAccessAuditRecord> __insertAdapterOfPersonAccessAuditRecord;

  // The adapters built here hold only SQL text and bind logic, so constructing them does not touch
  // the database; all database work happens when a method runs.
  public PersonRegistryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Binds a PersonRegistryRecord to the five placeholders of its INSERT. Positions are 1-based
    // and must follow the column list in createQuery exactly: id is 1, personCode 2,
    // createdEpochMs 3, provenance 4, status 5. Reordering either side without the other stores
    // values in the wrong columns.
    this.__insertAdapterOfPersonRegistryRecord = new EntityInsertAdapter<PersonRegistryRecord>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PersonRegistryRecord entity) {
        // Nullable text fields are written as SQL NULL, not as an empty string, so a record with
        // no id reaches the table as NULL; if a table constraint rejects that, the insert aborts.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getPersonCode() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPersonCode());
        }
        // createdEpochMs is a primitive long, so it has no null branch and is always bound as an
        // integer.
        statement.bindLong(3, entity.getCreatedEpochMs());
        if (entity.getProvenance() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getProvenance());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getStatus());
        }
      }

      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes SQLite undo just this statement and raise an error when a constraint
        // rejects the row, for example a second insert with an id already held under a unique key;
        // the existing row is not overwritten and the exception reaches the caller of
        // insertPerson.
        return "INSERT OR ABORT INTO `person_registry` (`id`,`personCode`,`createdEpochMs`,`provenance`,`status`) VALUES (?,?,?,?,?)";
      }
    };
    // Binds a PersonConsentRecord to eight placeholders in the column order of its INSERT: id,
    // personId, actorId, purposes and state as nullable text, then expiresEpochMs,
    // subjectConfirmed and recordedEpochMs as integers.
    this.__insertAdapterOfPersonConsentRecord = new EntityInsertAdapter<PersonConsentRecord>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PersonConsentRecord entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getPersonId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPersonId());
        }
        if (entity.getActorId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getActorId());
        }
        if (entity.getPurposes() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getPurposes());
        }
        if (entity.getState() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getState());
        }
        statement.bindLong(6, entity.getExpiresEpochMs());
        // SQLite has no boolean column type, so subjectConfirmed is stored as 1 for true and 0 for
        // false; the readers below turn any nonzero value back into true.
        final int _tmp = entity.getSubjectConfirmed() ? 1 : 0;
        statement.bindLong(7, _tmp);
        statement.bindLong(8, entity.getRecordedEpochMs());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // Same conflict rule as the registry insert: a row rejected by a constraint aborts and
        // throws rather than overwriting an existing consent row.
        return "INSERT OR ABORT INTO `person_consents` (`id`,`personId`,`actorId`,`purposes`,`state`,`expiresEpochMs`,`subjectConfirmed`,`recordedEpochMs`) VALUES (?,?,?,?,?,?,?,?)";
      }
    };
    // Binds a PersonAccessAuditRecord to five placeholders: id, personId, actorId and action as
    // nullable text, then occurredEpochMs as an integer in position 5.
    this.__insertAdapterOfPersonAccessAuditRecord = new EntityInsertAdapter<PersonAccessAuditRecord>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PersonAccessAuditRecord entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getPersonId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPersonId());
        }
        if (entity.getActorId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getActorId());
        }
        if (entity.getAction() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getAction());
        }
        statement.bindLong(5, entity.getOccurredEpochMs());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // This class offers no update statement for any table, so an audit entry changes only by
        // being removed with eraseAuditsForPerson.
        return "INSERT OR ABORT INTO `person_access_audit` (`id`,`personId`,`actorId`,`action`,`occurredEpochMs`) VALUES (?,?,?,?,?)";
      }
    };
  }

  // Suspends until the row is written. The Object return follows the Kotlin suspend convention: it
  // is either Unit or the coroutine-suspended marker, and the real completion is delivered through
  // $completion.
  @Override
  public Object insertPerson(final PersonRegistryRecord record,
      final Continuation<? super Unit> $completion) {
    // The flags ask Room for a writable connection and a transaction, so a failed insert leaves no
    // partial change. Each insert method is its own transaction, so inserting a person and then a
    // consent is two commits, not one.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPersonRegistryRecord.insert(_connection, record);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertConsent(final PersonConsentRecord record,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPersonConsentRecord.insert(_connection, record);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object insertAccessAudit(final PersonAccessAuditRecord record,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPersonAccessAuditRecord.insert(_connection, record);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Returns a cold Flow that, when collected, runs the query once and again each time Room reports
  // a write to person_registry, emitting the full, freshly mapped list every time.
  @Override
  public Flow<List<PersonRegistryRecord>> observeRegistry() {
    // Rows sort by creation time, with personCode breaking ties: two people created at 1000 with
    // codes "B" and "A" come out as A then B, and one created at 900 comes before both.
    final String _sql = "SELECT * FROM person_registry ORDER BY createdEpochMs, personCode";
    // Only person_registry is in the watched table list, so inserts to consents or audits do not
    // re-emit; the false argument means the query does not run inside a transaction.
    return FlowUtil.createFlow(__db, false, new String[] {"person_registry"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are found by name in the SELECT * result, so the mapping does not depend on the
        // table's physical column order; a missing column throws here, before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPersonCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personCode");
        final int _columnIndexOfCreatedEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdEpochMs");
        final int _columnIndexOfProvenance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "provenance");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final List<PersonRegistryRecord> _result = new ArrayList<PersonRegistryRecord>();
        // step() advances one row and returns false at the end, so an empty table yields an empty
        // list, never null.
        while (_stmt.step()) {
          final PersonRegistryRecord _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpPersonCode;
          if (_stmt.isNull(_columnIndexOfPersonCode)) {
            _tmpPersonCode = null;
          } else {
            _tmpPersonCode = _stmt.getText(_columnIndexOfPersonCode);
          }
          final long _tmpCreatedEpochMs;
          // getLong on a NULL cell reads as 0, so a NULL stored here would come back as 0 rather
          // than failing.
          _tmpCreatedEpochMs = _stmt.getLong(_columnIndexOfCreatedEpochMs);
          final String _tmpProvenance;
          if (_stmt.isNull(_columnIndexOfProvenance)) {
            _tmpProvenance = null;
          } else {
            _tmpProvenance = _stmt.getText(_columnIndexOfProvenance);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          // Constructor arguments must follow PersonRegistryRecord's parameter order: id,
          // personCode, createdEpochMs, provenance, status.
          _item = new PersonRegistryRecord(_tmpId,_tmpPersonCode,_tmpCreatedEpochMs,_tmpProvenance,_tmpStatus);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when mapping throws; each re-run
        // of the Flow block prepares a new statement.
        _stmt.close();
      }
    });
  }

  // Looks up one person by id and yields the record, or null when no row matches.
  @Override
  public Object person(final String personId,
      final Continuation<? super PersonRegistryRecord> $completion) {
    final String _sql = "SELECT * FROM person_registry WHERE id = ? LIMIT 1";
    // Read-only and without a transaction, unlike the writes, since a single SELECT needs no
    // grouping.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null personId is bound as SQL NULL, and id = NULL is never true in SQL, so
        // person(null) always yields null, even if a row with a NULL id exists.
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPersonCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personCode");
        final int _columnIndexOfCreatedEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdEpochMs");
        final int _columnIndexOfProvenance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "provenance");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final PersonRegistryRecord _result;
        // LIMIT 1 means at most one step is needed; if the first step finds nothing, the else
        // branch makes the result null.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpPersonCode;
          if (_stmt.isNull(_columnIndexOfPersonCode)) {
            _tmpPersonCode = null;
          } else {
            _tmpPersonCode = _stmt.getText(_columnIndexOfPersonCode);
          }
          final long _tmpCreatedEpochMs;
          _tmpCreatedEpochMs = _stmt.getLong(_columnIndexOfCreatedEpochMs);
          final String _tmpProvenance;
          if (_stmt.isNull(_columnIndexOfProvenance)) {
            _tmpProvenance = null;
          } else {
            _tmpProvenance = _stmt.getText(_columnIndexOfProvenance);
          }
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          _result = new PersonRegistryRecord(_tmpId,_tmpPersonCode,_tmpCreatedEpochMs,_tmpProvenance,_tmpStatus);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Finds the latest consent that one actor recorded for one person, by highest recordedEpochMs,
  // and returns null when that pair has no consent rows.
  @Override
  public Object newestConsent(final String personId, final String actorId,
      final Continuation<? super PersonConsentRecord> $completion) {
    // Sorting descending and taking one row picks the newest entry: with rows recorded at 100, 300
    // and 200, the row at 300 is returned. If two rows share the highest timestamp, SQL does not
    // define which one comes back.
    final String _sql = "SELECT * FROM person_consents WHERE personId = ? AND actorId = ? ORDER BY recordedEpochMs DESC LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        // Both placeholders must be bound before stepping; a null actorId, like a null personId,
        // matches nothing and gives null.
        _argIndex = 2;
        if (actorId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, actorId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPersonId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId");
        final int _columnIndexOfActorId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actorId");
        final int _columnIndexOfPurposes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purposes");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfExpiresEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresEpochMs");
        final int _columnIndexOfSubjectConfirmed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectConfirmed");
        final int _columnIndexOfRecordedEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordedEpochMs");
        final PersonConsentRecord _result;
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpPersonId;
          if (_stmt.isNull(_columnIndexOfPersonId)) {
            _tmpPersonId = null;
          } else {
            _tmpPersonId = _stmt.getText(_columnIndexOfPersonId);
          }
          final String _tmpActorId;
          if (_stmt.isNull(_columnIndexOfActorId)) {
            _tmpActorId = null;
          } else {
            _tmpActorId = _stmt.getText(_columnIndexOfActorId);
          }
          final String _tmpPurposes;
          if (_stmt.isNull(_columnIndexOfPurposes)) {
            _tmpPurposes = null;
          } else {
            _tmpPurposes = _stmt.getText(_columnIndexOfPurposes);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final long _tmpExpiresEpochMs;
          _tmpExpiresEpochMs = _stmt.getLong(_columnIndexOfExpiresEpochMs);
          final boolean _tmpSubjectConfirmed;
          final int _tmp;
          // The stored integer is narrowed to int and compared with zero, reversing the 1/0
          // encoding used on insert: 1 gives true and 0 gives false.
          _tmp = (int) (_stmt.getLong(_columnIndexOfSubjectConfirmed));
          _tmpSubjectConfirmed = _tmp != 0;
          final long _tmpRecordedEpochMs;
          _tmpRecordedEpochMs = _stmt.getLong(_columnIndexOfRecordedEpochMs);
          // The eight arguments follow PersonConsentRecord's order. expiresEpochMs and
          // recordedEpochMs are both long, so swapping them would still compile while silently
          // exchanging expiry and recording times.
          _result = new PersonConsentRecord(_tmpId,_tmpPersonId,_tmpActorId,_tmpPurposes,_tmpState,_tmpExpiresEpochMs,_tmpSubjectConfirmed,_tmpRecordedEpochMs);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Emits all consents for one person, newest first, and re-emits whenever any row of
  // person_consents changes, including rows of other people, because Room tracks writes per table
  // rather than per row.
  @Override
  public Flow<List<PersonConsentRecord>> observeConsentsForPerson(final String personId) {
    final String _sql = "SELECT * FROM person_consents WHERE personId = ? ORDER BY recordedEpochMs DESC";
    // personId is captured once when the Flow is built and is bound again on every re-run of the
    // query.
    return FlowUtil.createFlow(__db, false, new String[] {"person_consents"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPersonId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId");
        final int _columnIndexOfActorId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actorId");
        final int _columnIndexOfPurposes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purposes");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfExpiresEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresEpochMs");
        final int _columnIndexOfSubjectConfirmed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectConfirmed");
        final int _columnIndexOfRecordedEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordedEpochMs");
        final List<PersonConsentRecord> _result = new ArrayList<PersonConsentRecord>();
        while (_stmt.step()) {
          final PersonConsentRecord _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpPersonId;
          if (_stmt.isNull(_columnIndexOfPersonId)) {
            _tmpPersonId = null;
          } else {
            _tmpPersonId = _stmt.getText(_columnIndexOfPersonId);
          }
          final String _tmpActorId;
          if (_stmt.isNull(_columnIndexOfActorId)) {
            _tmpActorId = null;
          } else {
            _tmpActorId = _stmt.getText(_columnIndexOfActorId);
          }
          final String _tmpPurposes;
          if (_stmt.isNull(_columnIndexOfPurposes)) {
            _tmpPurposes = null;
          } else {
            _tmpPurposes = _stmt.getText(_columnIndexOfPurposes);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final long _tmpExpiresEpochMs;
          _tmpExpiresEpochMs = _stmt.getLong(_columnIndexOfExpiresEpochMs);
          final boolean _tmpSubjectConfirmed;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfSubjectConfirmed));
          _tmpSubjectConfirmed = _tmp != 0;
          final long _tmpRecordedEpochMs;
          _tmpRecordedEpochMs = _stmt.getLong(_columnIndexOfRecordedEpochMs);
          _item = new PersonConsentRecord(_tmpId,_tmpPersonId,_tmpActorId,_tmpPurposes,_tmpState,_tmpExpiresEpochMs,_tmpSubjectConfirmed,_tmpRecordedEpochMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Same query and mapping as observeConsentsForPerson but run once: it suspends and returns the
  // current list, newest first, and the list is empty when the person has none.
  @Override
  public Object consentsForPerson(final String personId,
      final Continuation<? super List<PersonConsentRecord>> $completion) {
    final String _sql = "SELECT * FROM person_consents WHERE personId = ? ORDER BY recordedEpochMs DESC";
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
        final int _columnIndexOfPersonId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId");
        final int _columnIndexOfActorId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actorId");
        final int _columnIndexOfPurposes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purposes");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfExpiresEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresEpochMs");
        final int _columnIndexOfSubjectConfirmed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectConfirmed");
        final int _columnIndexOfRecordedEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordedEpochMs");
        final List<PersonConsentRecord> _result = new ArrayList<PersonConsentRecord>();
        while (_stmt.step()) {
          final PersonConsentRecord _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpPersonId;
          if (_stmt.isNull(_columnIndexOfPersonId)) {
            _tmpPersonId = null;
          } else {
            _tmpPersonId = _stmt.getText(_columnIndexOfPersonId);
          }
          final String _tmpActorId;
          if (_stmt.isNull(_columnIndexOfActorId)) {
            _tmpActorId = null;
          } else {
            _tmpActorId = _stmt.getText(_columnIndexOfActorId);
          }
          final String _tmpPurposes;
          if (_stmt.isNull(_columnIndexOfPurposes)) {
            _tmpPurposes = null;
          } else {
            _tmpPurposes = _stmt.getText(_columnIndexOfPurposes);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final long _tmpExpiresEpochMs;
          _tmpExpiresEpochMs = _stmt.getLong(_columnIndexOfExpiresEpochMs);
          final boolean _tmpSubjectConfirmed;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfSubjectConfirmed));
          _tmpSubjectConfirmed = _tmp != 0;
          final long _tmpRecordedEpochMs;
          _tmpRecordedEpochMs = _stmt.getLong(_columnIndexOfRecordedEpochMs);
          _item = new PersonConsentRecord(_tmpId,_tmpPersonId,_tmpActorId,_tmpPurposes,_tmpState,_tmpExpiresEpochMs,_tmpSubjectConfirmed,_tmpRecordedEpochMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Lists every consent one actor recorded for one person in ascending recordedEpochMs order, so
  // the oldest comes first and the last element matches what newestConsent returns unless the
  // newest timestamps tie.
  @Override
  public Object consentHistory(final String personId, final String actorId,
      final Continuation<? super List<PersonConsentRecord>> $completion) {
    final String _sql = "SELECT * FROM person_consents WHERE personId = ? AND actorId = ? ORDER BY recordedEpochMs ASC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        _argIndex = 2;
        if (actorId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, actorId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPersonId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId");
        final int _columnIndexOfActorId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actorId");
        final int _columnIndexOfPurposes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purposes");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfExpiresEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiresEpochMs");
        final int _columnIndexOfSubjectConfirmed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectConfirmed");
        final int _columnIndexOfRecordedEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordedEpochMs");
        final List<PersonConsentRecord> _result = new ArrayList<PersonConsentRecord>();
        while (_stmt.step()) {
          final PersonConsentRecord _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpPersonId;
          if (_stmt.isNull(_columnIndexOfPersonId)) {
            _tmpPersonId = null;
          } else {
            _tmpPersonId = _stmt.getText(_columnIndexOfPersonId);
          }
          final String _tmpActorId;
          if (_stmt.isNull(_columnIndexOfActorId)) {
            _tmpActorId = null;
          } else {
            _tmpActorId = _stmt.getText(_columnIndexOfActorId);
          }
          final String _tmpPurposes;
          if (_stmt.isNull(_columnIndexOfPurposes)) {
            _tmpPurposes = null;
          } else {
            _tmpPurposes = _stmt.getText(_columnIndexOfPurposes);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final long _tmpExpiresEpochMs;
          _tmpExpiresEpochMs = _stmt.getLong(_columnIndexOfExpiresEpochMs);
          final boolean _tmpSubjectConfirmed;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfSubjectConfirmed));
          _tmpSubjectConfirmed = _tmp != 0;
          final long _tmpRecordedEpochMs;
          _tmpRecordedEpochMs = _stmt.getLong(_columnIndexOfRecordedEpochMs);
          _item = new PersonConsentRecord(_tmpId,_tmpPersonId,_tmpActorId,_tmpPurposes,_tmpState,_tmpExpiresEpochMs,_tmpSubjectConfirmed,_tmpRecordedEpochMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns the person's access-audit entries with the most recent occurredEpochMs first, or an
  // empty list when there are none or personId is null.
  @Override
  public Object auditForPerson(final String personId,
      final Continuation<? super List<PersonAccessAuditRecord>> $completion) {
    final String _sql = "SELECT * FROM person_access_audit WHERE personId = ? ORDER BY occurredEpochMs DESC";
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
        final int _columnIndexOfPersonId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId");
        final int _columnIndexOfActorId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actorId");
        final int _columnIndexOfAction = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "action");
        final int _columnIndexOfOccurredEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "occurredEpochMs");
        final List<PersonAccessAuditRecord> _result = new ArrayList<PersonAccessAuditRecord>();
        while (_stmt.step()) {
          final PersonAccessAuditRecord _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpPersonId;
          if (_stmt.isNull(_columnIndexOfPersonId)) {
            _tmpPersonId = null;
          } else {
            _tmpPersonId = _stmt.getText(_columnIndexOfPersonId);
          }
          final String _tmpActorId;
          if (_stmt.isNull(_columnIndexOfActorId)) {
            _tmpActorId = null;
          } else {
            _tmpActorId = _stmt.getText(_columnIndexOfActorId);
          }
          final String _tmpAction;
          if (_stmt.isNull(_columnIndexOfAction)) {
            _tmpAction = null;
          } else {
            _tmpAction = _stmt.getText(_columnIndexOfAction);
          }
          final long _tmpOccurredEpochMs;
          _tmpOccurredEpochMs = _stmt.getLong(_columnIndexOfOccurredEpochMs);
          _item = new PersonAccessAuditRecord(_tmpId,_tmpPersonId,_tmpActorId,_tmpAction,_tmpOccurredEpochMs);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes every consent row for the person in one write transaction; a personId with no rows, or
  // null, deletes nothing and does not fail.
  @Override
  public Object eraseConsentsForPerson(final String personId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM person_consents WHERE personId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        // A DELETE produces no result rows, so one step runs it to completion.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Same pattern for audit rows. This method, eraseConsentsForPerson and eraseNonLegacyPerson each
  // commit separately, so if a three-step erase fails partway, the deletes that already ran stay
  // in place.
  @Override
  public Object eraseAuditsForPerson(final String personId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM person_access_audit WHERE personId = ?";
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
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes the registry row for the id and yields how many rows the DELETE removed.
  @Override
  public Object eraseNonLegacyPerson(final String personId,
      final Continuation<? super Integer> $completion) {
    // The 'legacy-self' row is never deleted; the result is the number of rows removed.
    final String _sql = "DELETE FROM person_registry WHERE id = ? AND id != 'legacy-self'";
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
        // The count is read on the same connection right after the DELETE, inside the same
        // transaction. Erasing an id held by one row gives 1, while 'legacy-self', an unknown id
        // or null gives 0.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // The list of type converters is empty because every column maps directly to text or integer,
  // and booleans are handled inline as 1/0.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
