/*
 * Builds the app's shared dependencies: one Room database stored in wellbeing.db, plus
 * repositories, vaults and stores that wrap its DAOs or the Android context. Properties initialize
 * from top to bottom, so each one may use only those declared above it.
 */
package org.example.bww.dev

import android.content.Context
import androidx.room.Room
import org.example.bww.dev.core.auth.AuthRepository
import org.example.bww.dev.core.auth.UnconfiguredAuthRepository
import org.example.bww.dev.core.data.AdministrativeAreaRepository
import org.example.bww.dev.core.data.Catalogue
import org.example.bww.dev.core.data.DirectoryRepository
import org.example.bww.dev.core.data.EncryptedSelfProfileStore
import org.example.bww.dev.core.data.LegacySensitiveMirrorPreflight
import org.example.bww.dev.core.data.LocalDatabase
import org.example.bww.dev.core.data.PersonPrivateProfileVault
import org.example.bww.dev.core.data.PersonRegistryRepository
import org.example.bww.dev.core.data.Preferences
import org.example.bww.dev.core.data.ProfilePhotos
import org.example.bww.dev.core.data.ScopedPersonRecords
import org.example.bww.dev.core.data.SelfConsentControl
import org.example.bww.dev.core.data.SelfSecretVault
import org.example.bww.dev.core.reminders.ReminderScheduler

class AppGraph(val context: Context) {
    /**
     * Room runs the registered migrations in order from the stored schema version, so a version 3
     * file goes 3 to 4, 4 to 5, 5 to 6, then 6 to 7. The chain must stay unbroken up to the
     * current version.
     */
    val database: LocalDatabase = Room.databaseBuilder(
        context, LocalDatabase::class.java, "wellbeing.db",
    )
        .addMigrations(
            LocalDatabase.MIGRATION_1_2, LocalDatabase.MIGRATION_2_3,
            LocalDatabase.MIGRATION_3_4, LocalDatabase.MIGRATION_4_5,
            LocalDatabase.MIGRATION_5_6, LocalDatabase.MIGRATION_6_7,
        )
        .build()
    val personRegistry = PersonRegistryRepository(database.personRegistryDao())
    val selfConsent = SelfConsentControl(database)
    val selfSecretVault = SelfSecretVault(database.secretRecordsDao())
    /**
     * Shares the secret-records DAO with selfSecretVault and also takes the vault itself, so it
     * must stay declared after the vault.
     */
    val legacySensitivePreflight = LegacySensitiveMirrorPreflight(
        database.ownerRecordsDao(),
        database.secretRecordsDao(),
        selfSecretVault,
    )
    val ownerRecords = ScopedPersonRecords(database.ownerRecordsDao())
    val privateProfileVault = PersonPrivateProfileVault(database.privateProfileDao())
    val encryptedSelfProfile = EncryptedSelfProfileStore(database.privateProfileDao())
    /**
     * Needs encryptedSelfProfile, and profilePhotos and scheduler both take this, which fixes the
     * order of all four.
     */
    val preferences = Preferences(context, encryptedSelfProfile)
    val catalogue = Catalogue(context)
    val administrativeAreas = AdministrativeAreaRepository(context)
    // Created on first access.
    val directory by lazy { DirectoryRepository(context) }
    val profilePhotos = ProfilePhotos(context, preferences)
    val auth: AuthRepository = UnconfiguredAuthRepository()
    val scheduler = ReminderScheduler(context, database, preferences)
}
