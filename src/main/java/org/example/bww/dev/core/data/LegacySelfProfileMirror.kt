/*
 * Keeps one encrypted JSON copy of the loaded self preferences under the legacy-self id, and a
 * mutex stops refreshes from overlapping. A refresh reads the preferences and refuses to overwrite
 * a schema-3 record. It erases the copy when nothing material is set; otherwise it seals and
 * stores the copy, then decrypts it back to verify it.
 */
package org.example.bww.dev.core.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.example.bww.dev.core.model.HealthProfile
import org.json.JSONObject

class LegacySelfProfileMirror(private val dao: PersonPrivateProfileDao) {
    private val crypto = LocalProfileCrypto()
    private val gate = Mutex()
    // Writes an encrypted copy of the legacy self profile and reads it back to verify it.
    suspend fun refresh(loadCurrent: suspend () -> UserPreferences): MirrorResult = gate.withLock {
        val p = loadCurrent()
        require(p.loaded) { "DataStore not ready" }
        val existing = dao.get(LegacySelfScope.ID)
        // A missing record passes because null is not 3, and a record with any other schema
        // version is overwritten.
        check(existing?.schemaVersion != 3) { "Legacy mirror cannot replace an authoritative v3 profile" }
        val materialEmpty = p.displayName.isBlank() && p.stage.isBlank() && p.areaId.isBlank() && p.adminDivision.isBlank() && p.adminDistrict.isBlank() && p.adminChild.isBlank() && p.health == HealthProfile()
        if (materialEmpty) { dao.eraseLegacyMirror(LegacySelfScope.ID); return@withLock MirrorResult.EMPTY }
        val payload = JSONObject().apply { put("mirrorType", "LEGACY_SELF_ONLY_NOT_PRIMARY"); put("version", 1); put("name", p.displayName); put("stage", p.stage); put("area", p.areaId); put("adminDivision", p.adminDivision); put("adminDistrict", p.adminDistrict); put("adminChild", p.adminChild); put("health", JSONObject(encodeHealth(p.health))) }.toString()
        // createIfMissing is true only when countProfiles returns zero.
        val createIfMissing = dao.countProfiles() == 0
        val blob = crypto.seal(LegacySelfScope.ID, payload, createIfMissing)
        dao.putLegacyMirror(PersonPrivateProfileRecord(LegacySelfScope.ID, blob, 2, System.currentTimeMillis()))
        val saved = dao.get(LegacySelfScope.ID) ?: error("Mirror record missing after write")
        // Compares the decrypted text with the exact payload string, so any difference throws
        // instead of reporting success.
        check(crypto.open(LegacySelfScope.ID, saved.encryptedJson) == payload) { "Encrypted mirror verification failed" }
        MirrorResult.ENCRYPTED_COPY_VERIFIED
    }
}
