/*
 * Declares the Room database at schema version 7 over eleven entity classes and exposes LocalDao
 * plus the person registry, private profile, owner-scoped and secret DAOs. The companion holds one
 * Migration per version step. Given to the builder, these run consecutively, so a version-4 file
 * goes through 4→5, 5→6 and 6→7. Room then checks the tables against the entities and refuses to
 * open on a mismatch, so the SQL must match the entity definitions exactly.
 */
package org.example.bww.dev.core.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * exportSchema makes Room write each version's schema as JSON at build time.
 */
@Database(
    version = 7,
    entities = [ReminderRecord::class, DeliveryRecord::class, ChecklistRecord::class, LearningRecord::class, PeriodRecord::class, ReminderEvent::class, PersonRegistryRecord::class, PersonConsentRecord::class, PersonPrivateProfileRecord::class, PersonAccessAuditRecord::class, PersonSecretRecord::class],
    exportSchema = true,
)
abstract class LocalDatabase : RoomDatabase() {
    abstract fun dao(): LocalDao
    abstract fun personRegistryDao(): PersonRegistryDao
    abstract fun privateProfileDao(): PersonPrivateProfileDao
    abstract fun ownerRecordsDao(): PersonOwnedRecordsDao
    abstract fun secretRecordsDao(): PersonSecretDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `delivery` (`id` INTEGER NOT NULL, `lastDay` TEXT NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite accepts a NOT NULL column added to existing rows only with a non-null
                // default. Existing reminders therefore get title '', recurrence 'ONCE', zoneId
                // 'DEVICE' and quietHours 1.
                db.execSQL("ALTER TABLE `reminders` ADD COLUMN `title` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `reminders` ADD COLUMN `recurrence` TEXT NOT NULL DEFAULT 'ONCE'")
                db.execSQL("ALTER TABLE `reminders` ADD COLUMN `weekdays` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `reminders` ADD COLUMN `zoneId` TEXT NOT NULL DEFAULT 'DEVICE'")
                db.execSQL("ALTER TABLE `reminders` ADD COLUMN `clockTime` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `reminders` ADD COLUMN `quietHours` INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE `reminders` ADD COLUMN `revision` TEXT NOT NULL DEFAULT 'legacy'")
                // These two tables start without personId. That column comes in MIGRATION_4_5 and
                // symptoms comes in MIGRATION_6_7, so their final shape depends on the steps
                // running in order.
                db.execSQL("CREATE TABLE IF NOT EXISTS `periods` (`id` TEXT NOT NULL, `startDate` TEXT NOT NULL, `endDate` TEXT, `flow` TEXT NOT NULL, `pain` INTEGER, `notes` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `reminder_events` (`id` TEXT NOT NULL, `reminderId` TEXT NOT NULL, `occurrence` TEXT NOT NULL, `state` TEXT NOT NULL, `atEpoch` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `person_registry` (`id` TEXT NOT NULL, `personCode` TEXT NOT NULL, `createdEpochMs` INTEGER NOT NULL, `provenance` TEXT NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`id`))")
                // This unique index means no two registry rows can share a personCode.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_person_registry_personCode` ON `person_registry` (`personCode`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `person_consents` (`id` TEXT NOT NULL, `personId` TEXT NOT NULL, `actorId` TEXT NOT NULL, `purposes` TEXT NOT NULL, `state` TEXT NOT NULL, `expiresEpochMs` INTEGER NOT NULL, `subjectConfirmed` INTEGER NOT NULL, `recordedEpochMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_person_consents_personId` ON `person_consents` (`personId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_person_consents_actorId_personId` ON `person_consents` (`actorId`, `personId`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `person_access_audit` (`id` TEXT NOT NULL, `personId` TEXT NOT NULL, `actorId` TEXT NOT NULL, `action` TEXT NOT NULL, `occurredEpochMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_person_access_audit_personId` ON `person_access_audit` (`personId`)")
                // Seeds the 'legacy-self' registry row. OR IGNORE makes this a no-op when a row
                // with that id or personCode already exists.
                db.execSQL("INSERT OR IGNORE INTO `person_registry` (`id`,`personCode`,`createdEpochMs`,`provenance`,`status`) VALUES ('legacy-self','SELF',0,'A07_LEGACY','LEGACY_SELF_ONLY')")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The default assigns every existing reminder, period and event to the
                // 'legacy-self' registry id.
                db.execSQL("ALTER TABLE `reminders` ADD COLUMN `personId` TEXT NOT NULL DEFAULT 'legacy-self'")
                db.execSQL("ALTER TABLE `periods` ADD COLUMN `personId` TEXT NOT NULL DEFAULT 'legacy-self'")
                db.execSQL("ALTER TABLE `reminder_events` ADD COLUMN `personId` TEXT NOT NULL DEFAULT 'legacy-self'")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_reminders_personId` ON `reminders` (`personId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_periods_personId` ON `periods` (`personId`)")
                // personId is the leading column, so this index also serves lookups by personId
                // alone.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_reminder_events_personId_reminderId` ON `reminder_events` (`personId`, `reminderId`)")
                // Keyed by personId alone, so each person has at most one profile row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `person_private_profiles` (`personId` TEXT NOT NULL, `encryptedJson` TEXT NOT NULL, `schemaVersion` INTEGER NOT NULL, `updatedEpochMs` INTEGER NOT NULL, PRIMARY KEY(`personId`))")
                // Repeats the MIGRATION_3_4 seed, so the row that the new personId defaults point
                // to is present after this step.
                db.execSQL("INSERT OR IGNORE INTO `person_registry` (`id`,`personCode`,`createdEpochMs`,`provenance`,`status`) VALUES ('legacy-self','SELF',0,'A07_LEGACY','LEGACY_SELF_ONLY')")
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The composite primary key allows one ciphertext row per (personId, recordType,
                // recordId). A second insert for the same triple conflicts.
                db.execSQL("CREATE TABLE IF NOT EXISTS `person_secret_records` (`personId` TEXT NOT NULL, `recordType` TEXT NOT NULL, `recordId` TEXT NOT NULL, `ciphertext` TEXT NOT NULL, `schemaVersion` INTEGER NOT NULL, `updatedEpochMs` INTEGER NOT NULL, PRIMARY KEY(`personId`, `recordType`, `recordId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_person_secret_records_personId_recordType` ON `person_secret_records` (`personId`, `recordType`)")
            }
        }

        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing periods get an empty symptoms string.
                db.execSQL("ALTER TABLE `periods` ADD COLUMN `symptoms` TEXT NOT NULL DEFAULT ''")
            }
        }
    }
}
