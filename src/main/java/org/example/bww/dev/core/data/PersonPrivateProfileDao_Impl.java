/*
 * Persists one record per call into the person_private_profiles table and reads, counts and
 * deletes those rows through Room's suspending helpers. Every method hands a lambda to DBUtil with
 * the shared RoomDatabase and the caller's Continuation, so the work runs as a coroutine and the
 * lambda receives the connection to use. Writes go through the insert adapter or a prepared
 * DELETE, and the deletes report how many rows they removed. Each prepared statement is closed in
 * a finally block, whether the step succeeds or throws.
 */
package org.example.bww.dev.core.data;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class PersonPrivateProfileDao_Impl implements PersonPrivateProfileDao {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by put. Its bind method fills placeholders 1 to 4 in
   * the same order as the column list in createQuery.
   */
  private final EntityInsertAdapter<PersonPrivateProfileRecord> __insertAdapterOfPersonPrivateProfileRecord;

  public PersonPrivateProfileDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfPersonPrivateProfileRecord = new EntityInsertAdapter<PersonPrivateProfileRecord>() {
      @Override
      protected void bind(final SQLiteStatement statement,
          final PersonPrivateProfileRecord entity) {
        // A null id or JSON is bound as SQL NULL rather than as text, so the row stores NULL in
        // that column.
        if (entity.getPersonId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getPersonId());
        }
        if (entity.getEncryptedJson() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getEncryptedJson());
        }
        statement.bindLong(3, entity.getSchemaVersion());
        statement.bindLong(4, entity.getUpdatedEpochMs());
      }

      @Override
      protected String createQuery() {
        // OR REPLACE turns a conflict on a unique or primary key into a replacement of the old row
        // instead of an error.
        return "INSERT OR REPLACE INTO `person_private_profiles` (`personId`,`encryptedJson`,`schemaVersion`,`updatedEpochMs`) VALUES (?,?,?,?)";
      }
    };
  }

  @Override
  public Object put(final PersonPrivateProfileRecord record,
      final Continuation<? super Unit> $completion) {
    // The two flags ask for a writable connection and a transaction, so the insert commits or
    // fails as one unit.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPersonPrivateProfileRecord.insert(_connection, record);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object putLegacyMirror(final PersonPrivateProfileRecord record,
      final Continuation<? super Unit> $completion) {
    // Runs the interface's default implementation inside a transaction
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> PersonPrivateProfileDao.super.putLegacyMirror(record, __cont), $completion);
  }

  @Override
  public Object get(final String personId,
      final Continuation<? super PersonPrivateProfileRecord> $completion) {
    final String _sql = "SELECT * FROM person_private_profiles WHERE personId = ? LIMIT 1";
    // The flags ask for a read-only connection with no transaction, which is enough for a single
    // SELECT.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Placeholder indexes in SQLite start at 1, not 0.
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        // Looked up by name because the query uses SELECT *, and this throws if the result set
        // lacks the column.
        final int _columnIndexOfPersonId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId");
        final int _columnIndexOfEncryptedJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "encryptedJson");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfUpdatedEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedEpochMs");
        final PersonPrivateProfileRecord _result;
        // A false step means no row matched, so the method returns null rather than throwing;
        // LIMIT 1 keeps any later matches from being read.
        if (_stmt.step()) {
          final String _tmpPersonId;
          if (_stmt.isNull(_columnIndexOfPersonId)) {
            _tmpPersonId = null;
          } else {
            _tmpPersonId = _stmt.getText(_columnIndexOfPersonId);
          }
          final String _tmpEncryptedJson;
          if (_stmt.isNull(_columnIndexOfEncryptedJson)) {
            _tmpEncryptedJson = null;
          } else {
            _tmpEncryptedJson = _stmt.getText(_columnIndexOfEncryptedJson);
          }
          final int _tmpSchemaVersion;
          // The stored value is read as a long and narrowed to the record's int field.
          _tmpSchemaVersion = (int) (_stmt.getLong(_columnIndexOfSchemaVersion));
          final long _tmpUpdatedEpochMs;
          _tmpUpdatedEpochMs = _stmt.getLong(_columnIndexOfUpdatedEpochMs);
          _result = new PersonPrivateProfileRecord(_tmpPersonId,_tmpEncryptedJson,_tmpSchemaVersion,_tmpUpdatedEpochMs);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object countProfiles(final Continuation<? super Integer> $completion) {
    // The count comes back in column 0 of the single result row and is narrowed from long to
    // Integer.
    final String _sql = "SELECT COUNT(*) FROM person_private_profiles";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object eraseLegacyMirror(final String personId,
      final Continuation<? super Integer> $completion) {
    // Removes the person's rows that are not at schema version 3
    final String _sql = "DELETE FROM person_private_profiles WHERE personId = ? AND schemaVersion != 3";
    // The DELETE runs in a write transaction, and the method returns the number of rows it
    // removed.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        // With three rows for one id at schema versions 1, 2 and 3, this step removes two rows and
        // the next line returns 2.
        _stmt.step();
        // Read on the same connection right after the step, so the figure belongs to this DELETE.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object erase(final String personId, final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM person_private_profiles WHERE personId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (personId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, personId);
        }
        // Returns 0 when no row has the id, which lets a caller tell a missing profile from a
        // removed one.
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object eraseAll(final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM person_private_profiles";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A DELETE with no WHERE clause empties the table; the count returned equals the number of
        // rows it held before.
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Returns an empty list because none of the queries here convert column values through a type
   * converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
