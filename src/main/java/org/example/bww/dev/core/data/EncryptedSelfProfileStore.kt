/*
 * Keeps one self profile as an encrypted record in dao and moves any plaintext values found in a
 * preferences DataStore into it once. load, update and wipe each hold a single Mutex. load and
 * update go through initialize, which uses a stored schema-3 record if one exists and otherwise
 * migrates the legacy keys through fromLegacy and checkedWrite. Legacy keys are removed only after
 * checkedWrite has read back and matched the new record, so a failed write throws and leaves them
 * in place.
 */
package org.example.bww.dev.core.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class EncryptedSelfProfileStore(
    private val dao: PersonPrivateProfileDao,
) {
    private val crypto = LocalProfileCrypto()
    /**
     * A kotlinx Mutex is not reentrant, so load, update and wipe must not call one another while
     * holding it.
     */
    private val lock = Mutex()
    /**
     * The same id is used for every dao call and for both seal and open.
     */
    private val id = "legacy-self"

    /**
     * hasLegacy, fromLegacy and clearLegacy must all cover the same set of keys. If one of them
     * misses a key, that value is either left behind or lost.
     */
    private val name = stringPreferencesKey("display_name")
    private val avatar = stringPreferencesKey("avatar_file")
    private val stage = stringPreferencesKey("stage")
    private val area = stringPreferencesKey("area")
    private val health = stringPreferencesKey("a07_health_v1")
    private val division = stringPreferencesKey("a07_division")
    private val district = stringPreferencesKey("a07_district")
    private val child = stringPreferencesKey("a07_child")
    private val dismissed = stringSetPreferencesKey("a07_dismissed_plans")
    private val sensitive = booleanPreferencesKey("sensitive_topics")

    /**
     * Only null counts as absent, so a stored empty string still counts as legacy data.
     */
    private fun hasLegacy(p: Preferences): Boolean = listOf(
        p[name], p[avatar], p[stage], p[area], p[health], p[division], p[district], p[child],
    ).any { it != null } || p[dismissed] != null || p[sensitive] != null

    /**
     * Keys that are absent become empty strings, an empty set or false. For example, if only stage
     * is stored, the profile gets that stage and every other field is empty.
     */
    private fun fromLegacy(p: Preferences): SecureSelfProfile {
        val rawHealth = p[health]
        // Fails on malformed stored health JSON before anything is migrated.
        if (rawHealth != null) JSONObject(rawHealth)
        return SecureSelfProfile(
            displayName = p[name].orEmpty(),
            avatar = p[avatar].orEmpty(),
            stage = p[stage].orEmpty(),
            areaId = p[area].orEmpty(),
            division = p[division].orEmpty(),
            district = p[district].orEmpty(),
            child = p[child].orEmpty(),
            health = decodeHealth(rawHealth, p[stage].orEmpty()),
            dismissedPlans = p[dismissed].orEmpty(),
            sensitiveTopics = p[sensitive] ?: false,
        )
    }

    /**
     * Removes exactly the keys that hasLegacy checks, so the next initialize finds no legacy data.
     */
    private fun clearLegacy(preferences: MutablePreferences) {
        preferences.remove(name)
        preferences.remove(avatar)
        preferences.remove(stage)
        preferences.remove(area)
        preferences.remove(health)
        preferences.remove(division)
        preferences.remove(district)
        preferences.remove(child)
        preferences.remove(dismissed)
        preferences.remove(sensitive)
    }

    private suspend fun checkedWrite(value: SecureSelfProfile) {
        val serialized = value.serialize()
        // Counted before put, so this reflects the state before this write.
        val first = dao.countProfiles() == 0
        val encrypted = crypto.seal(id, serialized, first)
        dao.put(
            PersonPrivateProfileRecord(
                personId = id,
                encryptedJson = encrypted,
                schemaVersion = 3,
                updatedEpochMs = System.currentTimeMillis(),
            ),
        )
        // Read back and decrypt to make sure the stored copy round-trips.
        val stored = dao.get(id)
        check(stored != null) { "Encrypted profile was not persisted" }
        // Requires an exact string match between the decrypted text and what was serialized; any
        // mismatch throws IllegalStateException.
        check(stored.schemaVersion == 3 && crypto.open(id, stored.encryptedJson) == serialized) {
            "Encrypted profile verification failed; legacy values preserved"
        }
    }

    private suspend fun initialize(store: DataStore<Preferences>): SecureSelfProfile {
        val legacy = store.data.first()
        val encrypted = dao.get(id)
        // A schema-3 record wins, and any leftover legacy keys are dropped without being read.
        if (encrypted != null && encrypted.schemaVersion == 3) {
            val secure = SecureSelfProfile.parse(crypto.open(id, encrypted.encryptedJson))
            if (hasLegacy(legacy)) store.edit { clearLegacy(it) }
            return secure
        }
        if (hasLegacy(legacy)) {
            val migrated = fromLegacy(legacy)
            checkedWrite(migrated)
            store.edit { clearLegacy(it) }
            return migrated
        }
        // Reached when there are no legacy keys. It passes only when no record exists; a record
        // with another schemaVersion throws here.
        check(encrypted == null) {
            "Legacy mirror exists without plaintext source: manual recovery required"
        }
        return SecureSelfProfile()
    }

    internal suspend fun load(store: DataStore<Preferences>): SecureSelfProfile = lock.withLock {
        initialize(store)
    }

    internal suspend fun update(
        store: DataStore<Preferences>,
        change: (SecureSelfProfile) -> SecureSelfProfile,
    ): Unit = lock.withLock {
        // change receives the profile after any migration has run. Its result is written but not
        // returned, and if change throws, nothing is written.
        checkedWrite(change(initialize(store)))
    }

    /**
     * If checkedWrite throws, the store is not cleared and the record is not erased.
     */
    internal suspend fun wipe(store: DataStore<Preferences>): Unit = lock.withLock {
        // Overwrite with an empty profile before erasing the record.
        checkedWrite(SecureSelfProfile())
        // clear removes every key in the store, not just the legacy ones.
        store.edit { it.clear() }
        dao.erase(id)
    }
}
