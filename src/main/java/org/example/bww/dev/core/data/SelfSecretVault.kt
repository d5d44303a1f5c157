/*
 * Keeps JSON records for the fixed "legacy-self" owner, sealing each through LocalProfileCrypto
 * with associated data built from its type and id before it reaches the DAO. Saves insert or
 * update and then read back to confirm; reads check row metadata before opening; assisted reads
 * are always refused.
 */
package org.example.bww.dev.core.data

class SelfSecretVault(private val dao: PersonSecretDao) {
    private val crypto = LocalProfileCrypto("bww_secret_records_aes_gcm_v1")
    private val allowedTypes = setOf("PERIOD", "REMINDER", "REMINDER_EVENT")

    // Builds the associated data that binds a ciphertext to its owner, type and id.
    private fun aad(type: String, id: String): String {
        // Rejects unlisted types and ids that are blank, longer than 128 chars or contain NUL,
        // since NUL separates the associated-data fields.
        require(
            (type !in allowedTypes) == false &&
            id.isNotBlank() &&
            id.length <= 128 &&
            '\u0000' !in id,
        )
        return "legacy-self" + '\u0000' + type + '\u0000' + id
    }
    suspend fun saveSelf(type: String, id: String, json: String, nowMs: Long=System.currentTimeMillis()) {
        // Size is counted in UTF-8 bytes, so three two-byte characters count as 6 of the 32768
        // allowed.
        require(json.toByteArray(Charsets.UTF_8).size in 1..32768 && nowMs>=0)
        val sealed = crypto.seal(aad(type,id), json, dao.countAll()==0)
        // Inserts when no row exists; otherwise the update must change exactly one row.
        if (dao.get("legacy-self",type,id)==null)
            dao.insert(PersonSecretRecord("legacy-self",type,id,sealed,1,nowMs))
        else check(dao.update("legacy-self",type,id,sealed,1,nowMs)==1)
        // Reading back through readSelf makes a save throw unless the stored record opens to the
        // same JSON.
        check(readSelf(type,id)==json){"Encrypted record readback mismatch"}
    }
    suspend fun readSelf(type: String, id: String): String? {
        val a = aad(type, id)
        val r = dao.get("legacy-self", type, id) ?: return null
        // The stored row's version, owner, id and type must match the request before decryption.
        check(r.schemaVersion == 1 && r.personId == "legacy-self" && r.recordId == id && r.recordType == type)
        return crypto.open(a, r.ciphertext)
    }
    /**
     * Calling aad only validates type and id before erasing.
     */
    suspend fun eraseSelf(type: String, id: String): Int { aad(type, id); return dao.erase("legacy-self", type, id) }
    suspend fun eraseSelfType(kind: String): Int { require(kind in allowedTypes); return dao.eraseSelfType(kind) }
    suspend fun eraseAllSelf(): Int = dao.eraseSelfAll()

    /**
     * Throws SecurityException whatever the arguments.
     */
    suspend fun readAssisted(personId: String, type: String, id: String): String =
        throw SecurityException(
            "ASSISTED_ACCESS_DISABLED: worker identity and storage migration not verified"
        )
}
