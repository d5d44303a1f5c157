/*
 * Room access to person_private_profiles, one row per person id, where putLegacyMirror keeps a
 * legacy mirror (version 2) from replacing a primary profile (version 3).
 */
package org.example.bww.dev.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface PersonPrivateProfileDao {
    @Query("SELECT * FROM person_private_profiles WHERE personId = :personId")
    suspend fun get(personId: String): PersonPrivateProfileRecord?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(record: PersonPrivateProfileRecord)

    /**
     * Read and put share one transaction; a record whose version is not 2 throws
     * IllegalArgumentException, and a stored version-3 row throws IllegalStateException before any
     * write.
     */
    @Transaction
    suspend fun putLegacyMirror(record: PersonPrivateProfileRecord) {
        require(record.schemaVersion == 2)
        val current = get(record.personId)
        check(current == null || current.schemaVersion != 3) { "Primary profile cannot be downgraded to a mirror" }
        put(record)
    }

    /**
     * Returns the number of rows deleted, which is 0 when the stored row is primary or absent.
     */
    @Query("DELETE FROM person_private_profiles WHERE personId = :personId AND schemaVersion <> 3")
    suspend fun eraseLegacyMirror(personId: String): Int

    @Query("DELETE FROM person_private_profiles WHERE personId = :personId")
    suspend fun erase(personId: String): Int

    @Query("DELETE FROM person_private_profiles")
    suspend fun eraseAll(): Int

    @Query("SELECT COUNT(*) FROM person_private_profiles")
    suspend fun countProfiles(): Int
}
