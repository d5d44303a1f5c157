/*
 * Exercises the app's local storage on a fresh Robolectric application. It covers the Room schema
 * and the migration from version 1, and the saving and reading of owner records, consent drafts
 * and sealed vault records. It also covers the checks that reject bad owners, types and ids, the
 * preference toggles, and the self profile that moves from plain preference keys into an encrypted
 * row. Most tests use the application's graph. The migration test first writes a version 1 file by
 * hand and then builds its own AppGraph, so that the database is opened only after that file
 * exists.
 */
package org.example.bww.dev.core.data

import android.database.sqlite.SQLiteDatabase
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.example.bww.dev.AppGraph
import org.example.bww.dev.TestStart
import org.example.bww.dev.core.model.LifeStage
import org.example.bww.dev.core.model.PermissionPurpose
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    private val app = TestStart.app(bengali = null)

    @Test
    fun newDatabaseOpensAtVersion7() {
        // Asking for writableDatabase opens the database and runs creation when the file is new.
        val db = app.graph.database.openHelper.writableDatabase
        assertEquals(7, db.version)
        // The Android and Room bookkeeping tables are excluded, so the count of 11 covers only the
        // app's own tables.
        val tables = db.query("SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata','room_master_table')").use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(0)) }
        }
        assertEquals(11, tables.size)
    }

    @Test
    fun version1DatabaseMigratesWithItsRows() = runBlocking<Unit> {
        // Builds a version 1 file at the path the app opens, with the tables and rows the
        // migrations must carry forward. The parent folders are created because the databases
        // folder may not exist yet in a new app.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("wellbeing.db").apply { parentFile!!.mkdirs() }, null).use { v1 ->
            v1.execSQL("CREATE TABLE `learning` (`lessonId` TEXT NOT NULL, `saved` INTEGER NOT NULL, `completed` INTEGER NOT NULL, PRIMARY KEY(`lessonId`))")
            v1.execSQL("CREATE TABLE `checklist` (`key` TEXT NOT NULL, `checked` INTEGER NOT NULL, PRIMARY KEY(`key`))")
            v1.execSQL("CREATE TABLE `reminders` (`id` TEXT NOT NULL, `kind` INTEGER NOT NULL, `targetLocal` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `notified` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            v1.execSQL("INSERT INTO reminders VALUES ('r1', 1, '2027-01-05T09:00', 1, 0, 0)")
            v1.execSQL("INSERT INTO learning VALUES ('handwashing-basics', 1, 0)")
            // Setting user_version to 1 makes Room treat the file as version 1 and migrate it when
            // the graph opens it.
            v1.version = 1
        }
        val graph = AppGraph(app)
        // The old reminder comes back under the owner legacy-self with its three stored values
        // kept, and the learning row's saved value 1 reads back as true.
        assertEquals(ReminderRecord("r1", 1, "2027-01-05T09:00"), graph.database.ownerRecordsDao().reminder("legacy-self", "r1"))
        assertEquals(LearningRecord("handwashing-basics", saved = true), graph.database.dao().learning("handwashing-basics"))
        assertEquals("legacy-self", graph.personRegistry.legacySelf().id)
    }

    @Test
    fun recordsAreSavedAndReadBack() = runBlocking<Unit> {
        val graph = app.graph
        // Saving a second time under the same id replaces the row instead of adding one, so only
        // the edited title is listed.
        val reminder = ReminderRecord("r1", 2, "2027-01-05T09:00", title = "Drink water", recurrence = "DAILY", clockTime = "09:00")
        graph.ownerRecords.saveReminder("legacy-self", reminder)
        graph.ownerRecords.saveReminder("legacy-self", reminder.copy(title = "Drink more water"))
        assertEquals(listOf(reminder.copy(title = "Drink more water")), graph.database.ownerRecordsDao().allReminders("legacy-self"))
        val period = PeriodRecord("p1", "2026-12-01", null, "MEDIUM", 4, "tired", 1L, symptoms = "CRAMPS,TIREDNESS")
        graph.ownerRecords.savePeriod("legacy-self", period)
        graph.ownerRecords.savePeriod("legacy-self", period.copy(endDate = "2026-12-05"))
        assertEquals(period.copy(endDate = "2026-12-05"), graph.database.ownerRecordsDao().period("legacy-self", "p1"))
        graph.database.dao().putLearning(LearningRecord("topic:handwashing", saved = true))
        graph.database.dao().putChecklist(ChecklistRecord("handwashing-basics-0", true))
        graph.database.dao().putDelivery(DeliveryRecord(lastDay = "2026-12-16"))
        assertEquals(LearningRecord("topic:handwashing", saved = true), graph.database.dao().learning("topic:handwashing"))
        assertEquals(listOf(ChecklistRecord("handwashing-basics-0", true)), graph.database.dao().observeChecklist().first())
        assertEquals("2026-12-16", graph.database.dao().delivery()?.lastDay)
        // The actor id is trimmed and upper-cased, the draft starts as PENDING, and the purposes
        // are stored as one comma-joined string.
        graph.selfConsent.saveDraft(" chw-17 ", setOf(PermissionPurpose.PERIOD_VIEW, PermissionPurpose.PROFILE_VIEW), nowMs = 1_000)
        val draft = graph.selfConsent.observeLocal().first().single()
        assertEquals(listOf("CHW-17", "PENDING", "PERIOD_VIEW,PROFILE_VIEW"), listOf(draft.actorId, draft.state, draft.purposes))
        // The vault round trip seals the encoded period under type PERIOD and id p1 and reads it
        // back as the same record. An id that was never saved reads as null.
        graph.selfSecretVault.saveSelf("PERIOD", "p1", LegacySensitiveCodec.period(period))
        assertEquals(period, LegacySensitiveCodec.decodePeriod("p1", graph.selfSecretVault.readSelf("PERIOD", "p1")!!))
        assertNull(graph.selfSecretVault.readSelf("PERIOD", "p2"))
    }

    @Test
    fun ownersTypesAndIdsAreCheckedBeforeWriting() = runBlocking<Unit> {
        val graph = app.graph
        // Before anything is written, type NOTE, a blank id and an empty payload each throw
        // IllegalArgumentException. Reading legacy-self through the assisted path throws
        // SecurityException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { graph.selfSecretVault.saveSelf("NOTE", "n1", "{}") } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { graph.selfSecretVault.saveSelf("PERIOD", " ", "{}") } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { graph.selfSecretVault.saveSelf("PERIOD", "p1", "") } }
        assertThrows(SecurityException::class.java) { runBlocking { graph.selfSecretVault.readAssisted("legacy-self", "PERIOD", "p1") } }
        // A reminder whose personId differs from the owner it is saved under is refused.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { graph.ownerRecords.saveReminder("legacy-self", ReminderRecord("r1", 0, "2027-01-01T09:00", personId = "someone-else")) } }
        // Actor x is rejected, and EXPORT cannot be asked for in a draft.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { graph.selfConsent.saveDraft("x", setOf(PermissionPurpose.PROFILE_VIEW)) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { graph.selfConsent.saveDraft("CHW-17", setOf(PermissionPurpose.EXPORT)) } }
        // A sealed record moved under another id does not open.
        graph.selfSecretVault.saveSelf("REMINDER", "r1", "{\"a\":1}")
        val sealed = graph.database.secretRecordsDao().get("legacy-self", "REMINDER", "r1")!!
        // The copied row keeps r1's sealed content but is stored under r2, and reading it under r2
        // fails.
        graph.database.secretRecordsDao().insert(sealed.copy(recordId = "r2"))
        assertTrue(runCatching { graph.selfSecretVault.readSelf("REMINDER", "r2") }.isFailure)
        // Erasing the type removes both rows, the original and the copy, and returns the count 2.
        assertEquals(2, graph.selfSecretVault.eraseSelfType("REMINDER"))
    }

    @Test
    fun preferencesAreToggledAndReadBack() = runBlocking<Unit> {
        val preferences = app.graph.preferences
        // A new store reports only defaults, marked as loaded.
        assertEquals(UserPreferences(loaded = true), preferences.flow.first())
        preferences.setToggle("large", true)
        preferences.setToggle("screen", true)
        preferences.setLanguage(false)
        preferences.setTheme("DARK")
        preferences.setToggle("sensitive", true)
        val p = preferences.flow.first()
        assertEquals(listOf(true, true, false, "DARK", true), listOf(p.largeText, p.protectScreen, p.bengali, p.themeMode, p.sensitiveTopics))
        // The language has its own setter, so passing bengali to setToggle throws
        // IllegalStateException. setTheme accepts only the exact upper-case name, so "dark" fails.
        assertThrows(IllegalStateException::class.java) { runBlocking { preferences.setToggle("bengali", true) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { preferences.setTheme("dark") } }
    }

    @Test
    fun selfProfileIsStoredEncryptedAndLegacyKeysMoveInOnce() = runBlocking<Unit> {
        // Writes the legacy plain keys; reading the preferences moves them into the encrypted
        // profile row and removes the plain display_name key.
        app.preferencesStore.edit {
            it[stringPreferencesKey("display_name")] = "Rina"
            it[stringPreferencesKey("stage")] = "PREGNANCY"
            it[stringPreferencesKey("area")] = "dhaka-savar"
        }
        val graph = app.graph
        val p = graph.preferences.flow.first()
        // The stored stage string PREGNANCY becomes the LifeStage PREGNANT in the health profile.
        assertEquals(listOf("Rina", "PREGNANCY", "dhaka-savar", LifeStage.PREGNANT), listOf(p.displayName, p.stage, p.areaId, p.health.lifeStage))
        assertNull(app.preferencesStore.data.first()[stringPreferencesKey("display_name")])
        val stored = graph.database.privateProfileDao().get("legacy-self")!!
        // Schema version 3, together with the name being absent from encryptedJson, shows that the
        // row holds the encrypted form.
        assertEquals(3, stored.schemaVersion)
        assertFalse("Rina" in stored.encryptedJson)
        // Display names are trimmed and inner runs of spaces collapse to one. Opening the stored
        // row with a new LocalProfileCrypto shows that the row itself holds the cleaned name.
        graph.preferences.setDisplayName("  Rina   Akter ")
        assertEquals("Rina Akter", graph.preferences.flow.first().displayName)
        assertEquals("Rina Akter", SecureSelfProfile.parse(LocalProfileCrypto().open("legacy-self", graph.database.privateProfileDao().get("legacy-self")!!.encryptedJson)).displayName)
        // reset clears both the preferences and the encrypted profile row.
        graph.preferences.reset()
        assertEquals(UserPreferences(loaded = true), graph.preferences.flow.first())
        assertNull(graph.database.privateProfileDao().get("legacy-self"))
    }
}
