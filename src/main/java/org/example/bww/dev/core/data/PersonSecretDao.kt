/*
 * Room access to person_secrets, addressed by the (personId, recordType, recordId) key; insert and
 * update are separate, and the self queries hard-code 'legacy-self', which must match
 * PersonRegistryRepository.LEGACY_SELF_ID.
 */
package org.example.bww.dev.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PersonSecretDao {
    /**
     * Inserting an existing key throws instead of replacing it; update covers that case.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(record: PersonSecretRecord)

    /**
     * Returns the number of rows changed: 1 when the key exists and 0 when it does not, so 0 means
     * nothing was written.
     */
    @Query("UPDATE person_secrets SET ciphertext = :ciphertext, schemaVersion = :schema, updatedEpochMs = :timestamp WHERE personId = :personId AND recordType = :kind AND recordId = :id")
    suspend fun update(
        personId: String,
        kind: String,
        id: String,
        ciphertext: String,
        schema: Int,
        timestamp: Long,
    ): Int

    @Query("SELECT * FROM person_secrets WHERE personId = :personId AND recordType = :kind AND recordId = :id")
    suspend fun get(
        personId: String,
        kind: String,
        id: String,
    ): PersonSecretRecord?

    @Query("SELECT recordId FROM person_secrets WHERE personId = 'legacy-self' AND recordType = :kind")
    suspend fun allIdsForSelfType(kind: String): List<String>

    @Query("SELECT COUNT(*) FROM person_secrets")
    suspend fun countAll(): Int

    @Query("SELECT COUNT(*) FROM person_secrets WHERE personId = :personId")
    suspend fun countForPerson(personId: String): Int

    /**
     * Returns 1 or 0, since the three columns form the primary key.
     */
    @Query("DELETE FROM person_secrets WHERE personId = :personId AND recordType = :kind AND recordId = :id")
    suspend fun erase(
        personId: String,
        kind: String,
        id: String,
    ): Int

    @Query("DELETE FROM person_secrets WHERE personId = 'legacy-self' AND recordType = :kind")
    suspend fun eraseSelfType(kind: String): Int

    @Query("DELETE FROM person_secrets WHERE personId = 'legacy-self'")
    suspend fun eraseSelfAll(): Int
}
