/*
 * Describes the SQLite schema behind LocalDatabase as eleven tables and gives Room the hooks to
 * create them, drop them, clear them and check them. Room's open delegate calls createAllTables on
 * a new database and onOpen whenever a connection opens. It wraps migrations with onPreMigrate and
 * onPostMigrate, and onValidateSchema compares each table on disk with the shape declared here.
 * The same eleven table names appear in dropAllTables, createInvalidationTracker and
 * clearAllTables, so adding or removing a table means editing every one of those lists as well as
 * the create and validate code. Five accessors each build one DAO implementation lazily and hand
 * it this database instance.
 */
package org.example.bww.dev.core.data;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete LocalDatabase that Room instantiates. It holds one cached implementation per DAO
 * interface, and each cache starts null and is filled on first request.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalDatabase_Impl extends LocalDatabase {
  // Starts null and is set once by dao(). It is volatile so that a thread reading it outside the
  // lock sees either null or a fully constructed LocalDao_Impl.
  private volatile LocalDao _localDao;

  // Cache for personRegistryDao(). It uses the same null-until-first-call, lock-guarded pattern as
  // _localDao.
  private volatile PersonRegistryDao _personRegistryDao;

  // Cache for ownerRecordsDao(). It is filled once under the database lock.
  private volatile PersonOwnedRecordsDao _personOwnedRecordsDao;

  // Cache for privateProfileDao(). It is filled once under the database lock.
  private volatile PersonPrivateProfileDao _personPrivateProfileDao;

  // Cache for secretRecordsDao(). It is filled once under the database lock.
  private volatile PersonSecretDao _personSecretDao;

  // Builds the delegate that Room uses to create, validate and open this schema. The first
  // argument is schema version 7, and the second is the same string that createAllTables writes
  // into room_master_table, so changing one without the other makes the stored identity disagree
  // with the expected one.
  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The delegate is an anonymous subclass, so every callback below runs with this database as
    // its enclosing instance; that is how onOpen reaches internalInitInvalidationTracker.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(7, "741498364a011f0bf34c12bf9ca6dd1d", "ec2270f64df8349ea173558346293054") {
      // Runs on a fresh database. Every statement uses IF NOT EXISTS, so running it again against
      // a file that already has some of these tables skips them instead of failing.
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // learning has one row per lessonId, which is its text primary key.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `learning` (`lessonId` TEXT NOT NULL, `saved` INTEGER NOT NULL, `completed` INTEGER NOT NULL, PRIMARY KEY(`lessonId`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `checklist` (`key` TEXT NOT NULL, `checked` INTEGER NOT NULL, PRIMARY KEY(`key`))");
        // The later reminders columns carry DEFAULT clauses, so an insert that omits them still
        // satisfies NOT NULL. For example, a row written without recurrence gets 'ONCE' and one
        // without personId gets 'legacy-self'.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `reminders` (`id` TEXT NOT NULL, `kind` INTEGER NOT NULL, `targetLocal` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `notified` INTEGER NOT NULL, `title` TEXT NOT NULL DEFAULT '', `recurrence` TEXT NOT NULL DEFAULT 'ONCE', `weekdays` TEXT NOT NULL DEFAULT '', `zoneId` TEXT NOT NULL DEFAULT 'DEVICE', `clockTime` TEXT NOT NULL DEFAULT '', `quietHours` INTEGER NOT NULL DEFAULT 1, `revision` TEXT NOT NULL DEFAULT 'legacy', `personId` TEXT NOT NULL DEFAULT 'legacy-self', PRIMARY KEY(`id`))");
        // This non-unique index on personId must have exactly the name and column that
        // onValidateSchema expects for reminders, or validation fails.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_reminders_personId` ON `reminders` (`personId`)");
        // delivery uses an INTEGER primary key, unlike the text keys of the other tables.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `delivery` (`id` INTEGER NOT NULL, `lastDay` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // endDate and pain are the only nullable columns in the whole schema. Every other column
        // is NOT NULL, so code reading periods must handle null only for these two.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `periods` (`id` TEXT NOT NULL, `startDate` TEXT NOT NULL, `endDate` TEXT, `flow` TEXT NOT NULL, `pain` INTEGER, `notes` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `personId` TEXT NOT NULL DEFAULT 'legacy-self', `symptoms` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_periods_personId` ON `periods` (`personId`)");
        // reminder_events rows are keyed by their own id, and reminderId is only a plain text
        // column with no foreign key.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `reminder_events` (`id` TEXT NOT NULL, `reminderId` TEXT NOT NULL, `occurrence` TEXT NOT NULL, `state` TEXT NOT NULL, `atEpoch` INTEGER NOT NULL, `personId` TEXT NOT NULL DEFAULT 'legacy-self', PRIMARY KEY(`id`))");
        // The composite index leads with personId, so SQLite can use it for lookups by personId
        // alone or by personId and reminderId together, but not by reminderId alone.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_reminder_events_personId_reminderId` ON `reminder_events` (`personId`, `reminderId`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `person_registry` (`id` TEXT NOT NULL, `personCode` TEXT NOT NULL, `createdEpochMs` INTEGER NOT NULL, `provenance` TEXT NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // The UNIQUE index makes personCode distinct across all rows. An insert or update that
        // repeats an existing personCode fails with a constraint error.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_person_registry_personCode` ON `person_registry` (`personCode`)");
        // Unlike reminders and periods, personId here has no default, so every insert into
        // person_consents must supply it.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `person_consents` (`id` TEXT NOT NULL, `personId` TEXT NOT NULL, `actorId` TEXT NOT NULL, `purposes` TEXT NOT NULL, `state` TEXT NOT NULL, `expiresEpochMs` INTEGER NOT NULL, `subjectConfirmed` INTEGER NOT NULL, `recordedEpochMs` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_person_consents_personId` ON `person_consents` (`personId`)");
        // This second index leads with actorId, which serves lookups by actor, or by actor and
        // person, that the personId index alone cannot.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_person_consents_actorId_personId` ON `person_consents` (`actorId`, `personId`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `person_access_audit` (`id` TEXT NOT NULL, `personId` TEXT NOT NULL, `actorId` TEXT NOT NULL, `action` TEXT NOT NULL, `occurredEpochMs` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_person_access_audit_personId` ON `person_access_audit` (`personId`)");
        // With personId as the sole primary key, person_private_profiles holds at most one row per
        // person.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `person_private_profiles` (`personId` TEXT NOT NULL, `encryptedJson` TEXT NOT NULL, `schemaVersion` INTEGER NOT NULL, `updatedEpochMs` INTEGER NOT NULL, PRIMARY KEY(`personId`))");
        // The three-column primary key allows many records per person, but only one per (personId,
        // recordType, recordId). The column order here must match key positions 1, 2 and 3 in
        // onValidateSchema.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `person_secret_records` (`personId` TEXT NOT NULL, `recordType` TEXT NOT NULL, `recordId` TEXT NOT NULL, `ciphertext` TEXT NOT NULL, `schemaVersion` INTEGER NOT NULL, `updatedEpochMs` INTEGER NOT NULL, PRIMARY KEY(`personId`, `recordType`, `recordId`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_person_secret_records_personId_recordType` ON `person_secret_records` (`personId`, `recordType`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites the row with the same id, so repeating this statement never
        // leaves more than one identity row.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '741498364a011f0bf34c12bf9ca6dd1d')");
      }

      // Drops the eleven entity tables, and SQLite removes their indices with them.
      // room_master_table is not in this list. IF EXISTS makes a missing table a no-op rather than
      // an error.
      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `learning`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `checklist`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `reminders`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `delivery`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `periods`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `reminder_events`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `person_registry`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `person_consents`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `person_access_audit`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `person_private_profiles`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `person_secret_records`");
      }

      // Nothing extra runs after creation, because createAllTables already builds the whole
      // schema.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts the invalidation tracker on this connection, so observers of the tables listed in
        // createInvalidationTracker are told about changes from now on.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes any full-text-search sync triggers before migration steps run, so those steps
        // can change tables without old triggers firing.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      // Nothing runs after migrations here.
      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Checks the eleven tables in the order they are created. For each one it builds the
      // expected TableInfo, reads the live one with TableInfo.read and compares them. It returns
      // on the first mismatch, so a report names only one table even if several differ.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // The TableInfo.Column arguments are name, SQL type, not-null flag, primary-key position,
        // default value text and origin. A position of 0 means the column is not in the key. For
        // example, lessonId is position 1 and is the whole key.
        final Map<String, TableInfo.Column> _columnsLearning = new HashMap<String, TableInfo.Column>(3);
        _columnsLearning.put("lessonId", new TableInfo.Column("lessonId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLearning.put("saved", new TableInfo.Column("saved", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLearning.put("completed", new TableInfo.Column("completed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets mean that learning must have no foreign keys and no indices; an extra index
        // on disk would fail the comparison.
        final Set<TableInfo.ForeignKey> _foreignKeysLearning = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesLearning = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLearning = new TableInfo("learning", _columnsLearning, _foreignKeysLearning, _indicesLearning);
        final TableInfo _existingLearning = TableInfo.read(connection, "learning");
        // Equality covers the columns, foreign keys and indices. A missing table reads back as an
        // empty TableInfo and also fails here.
        if (!_infoLearning.equals(_existingLearning)) {
          // The message names the table and its entity class, then prints both shapes, so the diff
          // is visible in the failure text.
          return new RoomOpenDelegate.ValidationResult(false, "learning(org.example.bww.dev.core.data.LearningRecord).\n"
                  + " Expected:\n" + _infoLearning + "\n"
                  + " Found:\n" + _existingLearning);
        }
        final Map<String, TableInfo.Column> _columnsChecklist = new HashMap<String, TableInfo.Column>(2);
        _columnsChecklist.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChecklist.put("checked", new TableInfo.Column("checked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysChecklist = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesChecklist = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChecklist = new TableInfo("checklist", _columnsChecklist, _foreignKeysChecklist, _indicesChecklist);
        final TableInfo _existingChecklist = TableInfo.read(connection, "checklist");
        if (!_infoChecklist.equals(_existingChecklist)) {
          return new RoomOpenDelegate.ValidationResult(false, "checklist(org.example.bww.dev.core.data.ChecklistRecord).\n"
                  + " Expected:\n" + _infoChecklist + "\n"
                  + " Found:\n" + _existingChecklist);
        }
        // The capacity 14 equals the number of reminders columns put below.
        final Map<String, TableInfo.Column> _columnsReminders = new HashMap<String, TableInfo.Column>(14);
        _columnsReminders.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReminders.put("kind", new TableInfo.Column("kind", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReminders.put("targetLocal", new TableInfo.Column("targetLocal", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReminders.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReminders.put("completed", new TableInfo.Column("completed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReminders.put("notified", new TableInfo.Column("notified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Defaults are compared as SQL literal text, quotes included. '' here matches DEFAULT ''
        // in the CREATE statement, and writing it without quotes would not match.
        _columnsReminders.put("title", new TableInfo.Column("title", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsReminders.put("recurrence", new TableInfo.Column("recurrence", "TEXT", true, 0, "'ONCE'", TableInfo.CREATED_FROM_ENTITY));
        _columnsReminders.put("weekdays", new TableInfo.Column("weekdays", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsReminders.put("zoneId", new TableInfo.Column("zoneId", "TEXT", true, 0, "'DEVICE'", TableInfo.CREATED_FROM_ENTITY));
        _columnsReminders.put("clockTime", new TableInfo.Column("clockTime", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        // quietHours has an unquoted default of 1 because it is an integer literal, unlike the
        // quoted text defaults around it.
        _columnsReminders.put("quietHours", new TableInfo.Column("quietHours", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        _columnsReminders.put("revision", new TableInfo.Column("revision", "TEXT", true, 0, "'legacy'", TableInfo.CREATED_FROM_ENTITY));
        // This default must stay textually identical to the DEFAULT clause in the CREATE statement
        // and in the periods and reminder_events checks.
        _columnsReminders.put("personId", new TableInfo.Column("personId", "TEXT", true, 0, "'legacy-self'", TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysReminders = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesReminders = new HashSet<TableInfo.Index>(1);
        // The Index arguments are name, unique flag, columns and sort orders. Here it is
        // non-unique on personId, ascending, matching the CREATE INDEX statement.
        _indicesReminders.add(new TableInfo.Index("index_reminders_personId", false, Arrays.asList("personId"), Arrays.asList("ASC")));
        final TableInfo _infoReminders = new TableInfo("reminders", _columnsReminders, _foreignKeysReminders, _indicesReminders);
        final TableInfo _existingReminders = TableInfo.read(connection, "reminders");
        if (!_infoReminders.equals(_existingReminders)) {
          return new RoomOpenDelegate.ValidationResult(false, "reminders(org.example.bww.dev.core.data.ReminderRecord).\n"
                  + " Expected:\n" + _infoReminders + "\n"
                  + " Found:\n" + _existingReminders);
        }
        // delivery expects an INTEGER primary key at position 1 and a required lastDay text
        // column.
        final Map<String, TableInfo.Column> _columnsDelivery = new HashMap<String, TableInfo.Column>(2);
        _columnsDelivery.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDelivery.put("lastDay", new TableInfo.Column("lastDay", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDelivery = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDelivery = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDelivery = new TableInfo("delivery", _columnsDelivery, _foreignKeysDelivery, _indicesDelivery);
        final TableInfo _existingDelivery = TableInfo.read(connection, "delivery");
        if (!_infoDelivery.equals(_existingDelivery)) {
          return new RoomOpenDelegate.ValidationResult(false, "delivery(org.example.bww.dev.core.data.DeliveryRecord).\n"
                  + " Expected:\n" + _infoDelivery + "\n"
                  + " Found:\n" + _existingDelivery);
        }
        final Map<String, TableInfo.Column> _columnsPeriods = new HashMap<String, TableInfo.Column>(9);
        _columnsPeriods.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPeriods.put("startDate", new TableInfo.Column("startDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The not-null flag is false here, matching the bare TEXT in the CREATE statement. This is
        // what permits a null endDate.
        _columnsPeriods.put("endDate", new TableInfo.Column("endDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPeriods.put("flow", new TableInfo.Column("flow", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // pain is the second nullable column of periods.
        _columnsPeriods.put("pain", new TableInfo.Column("pain", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPeriods.put("notes", new TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPeriods.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // personId and symptoms carry the same defaults as in the CREATE statement.
        _columnsPeriods.put("personId", new TableInfo.Column("personId", "TEXT", true, 0, "'legacy-self'", TableInfo.CREATED_FROM_ENTITY));
        _columnsPeriods.put("symptoms", new TableInfo.Column("symptoms", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPeriods = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPeriods = new HashSet<TableInfo.Index>(1);
        _indicesPeriods.add(new TableInfo.Index("index_periods_personId", false, Arrays.asList("personId"), Arrays.asList("ASC")));
        final TableInfo _infoPeriods = new TableInfo("periods", _columnsPeriods, _foreignKeysPeriods, _indicesPeriods);
        final TableInfo _existingPeriods = TableInfo.read(connection, "periods");
        if (!_infoPeriods.equals(_existingPeriods)) {
          return new RoomOpenDelegate.ValidationResult(false, "periods(org.example.bww.dev.core.data.PeriodRecord).\n"
                  + " Expected:\n" + _infoPeriods + "\n"
                  + " Found:\n" + _existingPeriods);
        }
        final Map<String, TableInfo.Column> _columnsReminderEvents = new HashMap<String, TableInfo.Column>(6);
        _columnsReminderEvents.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReminderEvents.put("reminderId", new TableInfo.Column("reminderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReminderEvents.put("occurrence", new TableInfo.Column("occurrence", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReminderEvents.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReminderEvents.put("atEpoch", new TableInfo.Column("atEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReminderEvents.put("personId", new TableInfo.Column("personId", "TEXT", true, 0, "'legacy-self'", TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysReminderEvents = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesReminderEvents = new HashSet<TableInfo.Index>(1);
        // The column list and the order list run in parallel, one sort order per indexed column:
        // personId ASC, then reminderId ASC.
        _indicesReminderEvents.add(new TableInfo.Index("index_reminder_events_personId_reminderId", false, Arrays.asList("personId", "reminderId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoReminderEvents = new TableInfo("reminder_events", _columnsReminderEvents, _foreignKeysReminderEvents, _indicesReminderEvents);
        final TableInfo _existingReminderEvents = TableInfo.read(connection, "reminder_events");
        if (!_infoReminderEvents.equals(_existingReminderEvents)) {
          return new RoomOpenDelegate.ValidationResult(false, "reminder_events(org.example.bww.dev.core.data.ReminderEvent).\n"
                  + " Expected:\n" + _infoReminderEvents + "\n"
                  + " Found:\n" + _existingReminderEvents);
        }
        // person_registry expects five required columns, with id as the only key column.
        final Map<String, TableInfo.Column> _columnsPersonRegistry = new HashMap<String, TableInfo.Column>(5);
        _columnsPersonRegistry.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonRegistry.put("personCode", new TableInfo.Column("personCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonRegistry.put("createdEpochMs", new TableInfo.Column("createdEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonRegistry.put("provenance", new TableInfo.Column("provenance", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonRegistry.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPersonRegistry = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPersonRegistry = new HashSet<TableInfo.Index>(1);
        // The unique flag is true only for this index, matching the single CREATE UNIQUE INDEX in
        // the schema.
        _indicesPersonRegistry.add(new TableInfo.Index("index_person_registry_personCode", true, Arrays.asList("personCode"), Arrays.asList("ASC")));
        final TableInfo _infoPersonRegistry = new TableInfo("person_registry", _columnsPersonRegistry, _foreignKeysPersonRegistry, _indicesPersonRegistry);
        final TableInfo _existingPersonRegistry = TableInfo.read(connection, "person_registry");
        if (!_infoPersonRegistry.equals(_existingPersonRegistry)) {
          return new RoomOpenDelegate.ValidationResult(false, "person_registry(org.example.bww.dev.core.data.PersonRegistryRecord).\n"
                  + " Expected:\n" + _infoPersonRegistry + "\n"
                  + " Found:\n" + _existingPersonRegistry);
        }
        final Map<String, TableInfo.Column> _columnsPersonConsents = new HashMap<String, TableInfo.Column>(8);
        _columnsPersonConsents.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Here the default is null, so validation requires that the table on disk has no default
        // for personId either.
        _columnsPersonConsents.put("personId", new TableInfo.Column("personId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonConsents.put("actorId", new TableInfo.Column("actorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonConsents.put("purposes", new TableInfo.Column("purposes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonConsents.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonConsents.put("expiresEpochMs", new TableInfo.Column("expiresEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonConsents.put("subjectConfirmed", new TableInfo.Column("subjectConfirmed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonConsents.put("recordedEpochMs", new TableInfo.Column("recordedEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPersonConsents = new HashSet<TableInfo.ForeignKey>(0);
        // Both person_consents indices must be present and match. A missing or extra index on disk
        // fails validation.
        final Set<TableInfo.Index> _indicesPersonConsents = new HashSet<TableInfo.Index>(2);
        _indicesPersonConsents.add(new TableInfo.Index("index_person_consents_personId", false, Arrays.asList("personId"), Arrays.asList("ASC")));
        _indicesPersonConsents.add(new TableInfo.Index("index_person_consents_actorId_personId", false, Arrays.asList("actorId", "personId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPersonConsents = new TableInfo("person_consents", _columnsPersonConsents, _foreignKeysPersonConsents, _indicesPersonConsents);
        final TableInfo _existingPersonConsents = TableInfo.read(connection, "person_consents");
        if (!_infoPersonConsents.equals(_existingPersonConsents)) {
          return new RoomOpenDelegate.ValidationResult(false, "person_consents(org.example.bww.dev.core.data.PersonConsentRecord).\n"
                  + " Expected:\n" + _infoPersonConsents + "\n"
                  + " Found:\n" + _existingPersonConsents);
        }
        // person_access_audit expects five required columns and one index on personId.
        final Map<String, TableInfo.Column> _columnsPersonAccessAudit = new HashMap<String, TableInfo.Column>(5);
        _columnsPersonAccessAudit.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonAccessAudit.put("personId", new TableInfo.Column("personId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonAccessAudit.put("actorId", new TableInfo.Column("actorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonAccessAudit.put("action", new TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonAccessAudit.put("occurredEpochMs", new TableInfo.Column("occurredEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPersonAccessAudit = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPersonAccessAudit = new HashSet<TableInfo.Index>(1);
        _indicesPersonAccessAudit.add(new TableInfo.Index("index_person_access_audit_personId", false, Arrays.asList("personId"), Arrays.asList("ASC")));
        final TableInfo _infoPersonAccessAudit = new TableInfo("person_access_audit", _columnsPersonAccessAudit, _foreignKeysPersonAccessAudit, _indicesPersonAccessAudit);
        final TableInfo _existingPersonAccessAudit = TableInfo.read(connection, "person_access_audit");
        if (!_infoPersonAccessAudit.equals(_existingPersonAccessAudit)) {
          return new RoomOpenDelegate.ValidationResult(false, "person_access_audit(org.example.bww.dev.core.data.PersonAccessAuditRecord).\n"
                  + " Expected:\n" + _infoPersonAccessAudit + "\n"
                  + " Found:\n" + _existingPersonAccessAudit);
        }
        // person_private_profiles expects four columns and no indices.
        final Map<String, TableInfo.Column> _columnsPersonPrivateProfiles = new HashMap<String, TableInfo.Column>(4);
        // Position 1 with no other key columns makes personId the whole primary key.
        _columnsPersonPrivateProfiles.put("personId", new TableInfo.Column("personId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonPrivateProfiles.put("encryptedJson", new TableInfo.Column("encryptedJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonPrivateProfiles.put("schemaVersion", new TableInfo.Column("schemaVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonPrivateProfiles.put("updatedEpochMs", new TableInfo.Column("updatedEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPersonPrivateProfiles = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPersonPrivateProfiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPersonPrivateProfiles = new TableInfo("person_private_profiles", _columnsPersonPrivateProfiles, _foreignKeysPersonPrivateProfiles, _indicesPersonPrivateProfiles);
        final TableInfo _existingPersonPrivateProfiles = TableInfo.read(connection, "person_private_profiles");
        if (!_infoPersonPrivateProfiles.equals(_existingPersonPrivateProfiles)) {
          return new RoomOpenDelegate.ValidationResult(false, "person_private_profiles(org.example.bww.dev.core.data.PersonPrivateProfileRecord).\n"
                  + " Expected:\n" + _infoPersonPrivateProfiles + "\n"
                  + " Found:\n" + _existingPersonPrivateProfiles);
        }
        final Map<String, TableInfo.Column> _columnsPersonSecretRecords = new HashMap<String, TableInfo.Column>(6);
        // Positions 1, 2 and 3 across personId, recordType and recordId encode the composite key
        // order. Swapping two of them would no longer match the CREATE statement.
        _columnsPersonSecretRecords.put("personId", new TableInfo.Column("personId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonSecretRecords.put("recordType", new TableInfo.Column("recordType", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonSecretRecords.put("recordId", new TableInfo.Column("recordId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonSecretRecords.put("ciphertext", new TableInfo.Column("ciphertext", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonSecretRecords.put("schemaVersion", new TableInfo.Column("schemaVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonSecretRecords.put("updatedEpochMs", new TableInfo.Column("updatedEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPersonSecretRecords = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPersonSecretRecords = new HashSet<TableInfo.Index>(1);
        // This index covers personId then recordType, in that order.
        _indicesPersonSecretRecords.add(new TableInfo.Index("index_person_secret_records_personId_recordType", false, Arrays.asList("personId", "recordType"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPersonSecretRecords = new TableInfo("person_secret_records", _columnsPersonSecretRecords, _foreignKeysPersonSecretRecords, _indicesPersonSecretRecords);
        final TableInfo _existingPersonSecretRecords = TableInfo.read(connection, "person_secret_records");
        if (!_infoPersonSecretRecords.equals(_existingPersonSecretRecords)) {
          return new RoomOpenDelegate.ValidationResult(false, "person_secret_records(org.example.bww.dev.core.data.PersonSecretRecord).\n"
                  + " Expected:\n" + _infoPersonSecretRecords + "\n"
                  + " Found:\n" + _existingPersonSecretRecords);
        }
        // This is reached only when all eleven tables matched their expected shapes.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  // Builds the tracker that Room uses to notify observers of table changes.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no shadow tables and no views. The tracker
    // therefore watches only the eleven base tables named below.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "learning","checklist","reminders","delivery","periods","reminder_events","person_registry","person_consents","person_access_audit","person_private_profiles","person_secret_records");
  }

  @Override
  public void clearAllTables() {
    // Deletes the rows of every listed table but keeps the tables themselves. The false flag
    // matches the fact that no table declares foreign keys.
    super.performClear(false, "learning","checklist","reminders","delivery","periods","reminder_events","person_registry","person_consents","person_access_audit","person_private_profiles","person_secret_records");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports needing, so Room
    // can check that the required converters are available.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LocalDao.class, LocalDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PersonRegistryDao.class, PersonRegistryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PersonOwnedRecordsDao.class, PersonOwnedRecordsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PersonPrivateProfileDao.class, PersonPrivateProfileDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PersonSecretDao.class, PersonSecretDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so this set is always empty.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are registered, so this list is always empty whatever specs are passed
    // in.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Returns one shared LocalDao_Impl per database through double-checked locking. The first caller
  // creates it, and every later caller gets the same instance.
  @Override
  public LocalDao dao() {
    // This fast path reads the volatile field without locking once the instance exists.
    if (_localDao != null) {
      return _localDao;
    } else {
      // The lock is on this database object, which is the same monitor that the other four
      // accessors use.
      synchronized(this) {
        // The check is repeated inside the lock because another thread may have created the
        // instance between the first check and acquiring the lock. Without it, two instances could
        // be built and one caller would keep a discarded one.
        if(_localDao == null) {
          _localDao = new LocalDao_Impl(this);
        }
        return _localDao;
      }
    }
  }

  // Returns the single PersonRegistryDao_Impl for this database, created on the first call.
  @Override
  public PersonRegistryDao personRegistryDao() {
    if (_personRegistryDao != null) {
      return _personRegistryDao;
    } else {
      synchronized(this) {
        // This second null check under the lock keeps concurrent first calls from building two
        // instances.
        if(_personRegistryDao == null) {
          _personRegistryDao = new PersonRegistryDao_Impl(this);
        }
        return _personRegistryDao;
      }
    }
  }

  // Returns the single PersonOwnedRecordsDao_Impl through the same lazy, locked creation.
  @Override
  public PersonOwnedRecordsDao ownerRecordsDao() {
    if (_personOwnedRecordsDao != null) {
      return _personOwnedRecordsDao;
    } else {
      synchronized(this) {
        // This check is re-done under the lock so only the first thread in constructs the
        // implementation.
        if(_personOwnedRecordsDao == null) {
          _personOwnedRecordsDao = new PersonOwnedRecordsDao_Impl(this);
        }
        return _personOwnedRecordsDao;
      }
    }
  }

  // Returns the single PersonPrivateProfileDao_Impl, built once and then read without locking.
  @Override
  public PersonPrivateProfileDao privateProfileDao() {
    if (_personPrivateProfileDao != null) {
      return _personPrivateProfileDao;
    } else {
      synchronized(this) {
        // Only the first thread to acquire the lock while the field is null builds the instance.
        if(_personPrivateProfileDao == null) {
          _personPrivateProfileDao = new PersonPrivateProfileDao_Impl(this);
        }
        return _personPrivateProfileDao;
      }
    }
  }

  // Returns the single PersonSecretDao_Impl, built once on first call.
  @Override
  public PersonSecretDao secretRecordsDao() {
    if (_personSecretDao != null) {
      return _personSecretDao;
    } else {
      synchronized(this) {
        // Repeating the check under the lock keeps this field from being overwritten with a second
        // implementation.
        if(_personSecretDao == null) {
          _personSecretDao = new PersonSecretDao_Impl(this);
        }
        return _personSecretDao;
      }
    }
  }
}
