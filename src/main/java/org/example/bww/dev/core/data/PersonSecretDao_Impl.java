/*
 * Room implementation of PersonSecretDao over the person_secret_records table, whose composite
 * primary key is (personId, recordType, recordId). Every statement binds its values as
 * parameters; the self queries keep the fixed 'legacy-self' owner of the interface. Writes run in
 * a write transaction and report how many rows they changed.
 */
package org.example.bww.dev.core.data;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class PersonSecretDao_Impl implements PersonSecretDao {
  private final RoomDatabase __db;

  // OR ABORT: inserting a key that already exists throws; update covers that case.
  private final EntityInsertAdapter<PersonSecretRecord> __insertAdapterOfPersonSecretRecord;

  public PersonSecretDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfPersonSecretRecord = new EntityInsertAdapter<PersonSecretRecord>() {
      @Override
      protected @NonNull String createQuery() {
        return "INSERT OR ABORT INTO `person_secret_records` (`personId`,`recordType`,`recordId`,`ciphertext`,`schemaVersion`,`updatedEpochMs`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PersonSecretRecord entity) {
        statement.bindText(1, entity.getPersonId());
        statement.bindText(2, entity.getRecordType());
        statement.bindText(3, entity.getRecordId());
        statement.bindText(4, entity.getCiphertext());
        statement.bindLong(5, entity.getSchemaVersion());
        statement.bindLong(6, entity.getUpdatedEpochMs());
      }
    };
  }

  @Override
  public Object insert(@NonNull final PersonSecretRecord record,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfPersonSecretRecord.insert(_connection, record);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object update(@NonNull final String personId, @NonNull final String kind,
      @NonNull final String id, @NonNull final String ciphertext, final int schema,
      final long timestamp, @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE person_secret_records SET ciphertext = ?, schemaVersion = ?, updatedEpochMs = ? WHERE personId = ? AND recordType = ? AND recordId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, ciphertext);
        _stmt.bindLong(2, schema);
        _stmt.bindLong(3, timestamp);
        _stmt.bindText(4, personId);
        _stmt.bindText(5, kind);
        _stmt.bindText(6, id);
        _stmt.step();
        // Read on the same connection right after the step, so it counts this UPDATE: 1 or 0.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object get(@NonNull final String personId, @NonNull final String kind,
      @NonNull final String id, @NonNull final Continuation<? super PersonSecretRecord> $completion) {
    final String _sql = "SELECT * FROM person_secret_records WHERE personId = ? AND recordType = ? AND recordId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, personId);
        _stmt.bindText(2, kind);
        _stmt.bindText(3, id);
        final int _columnIndexOfPersonId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "personId");
        final int _columnIndexOfRecordType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordType");
        final int _columnIndexOfRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recordId");
        final int _columnIndexOfCiphertext = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ciphertext");
        final int _columnIndexOfSchemaVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schemaVersion");
        final int _columnIndexOfUpdatedEpochMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedEpochMs");
        // At most one row matches, since the three bound columns form the primary key.
        if (!_stmt.step()) {
          return null;
        }
        return new PersonSecretRecord(_stmt.getText(_columnIndexOfPersonId), _stmt.getText(_columnIndexOfRecordType),
            _stmt.getText(_columnIndexOfRecordId), _stmt.getText(_columnIndexOfCiphertext),
            (int) (_stmt.getLong(_columnIndexOfSchemaVersion)), _stmt.getLong(_columnIndexOfUpdatedEpochMs));
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object allIdsForSelfType(@NonNull final String kind,
      @NonNull final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT recordId FROM person_secret_records WHERE personId = 'legacy-self' AND recordType = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindText(1, kind);
        final List<String> _result = new ArrayList<String>();
        while (_stmt.step()) {
          _result.add(_stmt.getText(0));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object countAll(@NonNull final Continuation<? super Integer> $completion) {
    return __count("SELECT COUNT(*) FROM person_secret_records", null, $completion);
  }

  @Override
  public Object countForPerson(@NonNull final String personId,
      @NonNull final Continuation<? super Integer> $completion) {
    return __count("SELECT COUNT(*) FROM person_secret_records WHERE personId = ?", personId, $completion);
  }

  @Override
  public Object erase(@NonNull final String personId, @NonNull final String kind,
      @NonNull final String id, @NonNull final Continuation<? super Integer> $completion) {
    return __delete("DELETE FROM person_secret_records WHERE personId = ? AND recordType = ? AND recordId = ?", new String[] {personId, kind, id}, $completion);
  }

  @Override
  public Object eraseSelfType(@NonNull final String kind,
      @NonNull final Continuation<? super Integer> $completion) {
    return __delete("DELETE FROM person_secret_records WHERE personId = 'legacy-self' AND recordType = ?", new String[] {kind}, $completion);
  }

  @Override
  public Object eraseSelfAll(@NonNull final Continuation<? super Integer> $completion) {
    return __delete("DELETE FROM person_secret_records WHERE personId = 'legacy-self'", new String[0], $completion);
  }

  // Runs one COUNT(*) read, with the optional text argument bound to placeholder 1.
  private Object __count(final String _sql, final String arg,
      final Continuation<? super Integer> $completion) {
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (arg != null) {
          _stmt.bindText(1, arg);
        }
        return _stmt.step() ? (int) (_stmt.getLong(0)) : 0;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Runs one DELETE in a write transaction with the text arguments bound in order, and returns the
  // number of rows it removed.
  private Object __delete(final String _sql, final String[] args,
      final Continuation<? super Integer> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        for (int _i = 0; _i < args.length; _i++) {
          _stmt.bindText(_i + 1, args[_i]);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  public static @NonNull List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
