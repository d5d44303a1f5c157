/*
 * Room access to the persons registry, consent and access audit tables; inserts abort on conflict,
 * and the erase queries never touch the 'legacy-self' person.
 */
package org.example.bww.dev.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PersonRegistryDao {
    /**
     * A duplicate id or personCode throws SQLiteConstraintException rather than overwriting.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertPerson(record: PersonRegistryRecord)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertConsent(record: PersonConsentRecord)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertAccessAudit(record: PersonAccessAuditRecord)

    /**
     * Emits again whenever the persons table changes, sorted by the unique personCode.
     */
    @Query("SELECT * FROM persons ORDER BY personCode")
    fun observeRegistry(): Flow<List<PersonRegistryRecord>>

    @Query("SELECT * FROM persons WHERE id = :personId")
    suspend fun person(personId: String): PersonRegistryRecord?

    @Query(
        """
        SELECT * FROM person_consents
        WHERE personId = :personId
          AND scope = 'own'
          AND grantedToActorId = :actorId
        ORDER BY issuedEpochMs DESC, scope ASC, id ASC
        """,
    )
    /**
     * Newest first; rows issued in the same millisecond fall back to id order, so the list is
     * stable.
     */
    suspend fun consentHistory(
        personId: String,
        actorId: String,
    ): List<PersonConsentRecord>

    @Query(
        """
        SELECT * FROM person_consents
        WHERE personId = :personId
          AND scope = 'own'
          AND grantedToActorId = :actorId
        ORDER BY issuedEpochMs DESC, scope ASC, id ASC
        LIMIT 1
        """,
    )
    /**
     * Same order as consentHistory with LIMIT 1, so it returns that list's first item, or null
     * when no consent exists for the pair.
     */
    suspend fun newestConsent(
        personId: String,
        actorId: String,
    ): PersonConsentRecord?

    @Query(
        """
        SELECT * FROM person_consents
        WHERE personId = :personId
          AND scope = 'own'
        ORDER BY issuedEpochMs DESC, scope ASC, id ASC
        """,
    )
    /**
     * Unlike consentHistory, returns consents to every actor.
     */
    suspend fun consentsForPerson(personId: String): List<PersonConsentRecord>

    @Query(
        """
        SELECT * FROM person_consents
        WHERE personId = :personId
          AND scope = 'own'
        ORDER BY issuedEpochMs DESC, scope ASC, id ASC
        """,
    )
    fun observeConsentsForPerson(personId: String): Flow<List<PersonConsentRecord>>

    @Query(
        """
        SELECT * FROM person_access_audit
        WHERE personId = :personId
          AND scope = 'own'
        ORDER BY occurredEpochMs DESC, id DESC
        """,
    )
    /**
     * Newest first; equal timestamps put the higher id first.
     */
    suspend fun auditForPerson(personId: String): List<PersonAccessAuditRecord>

    @Query(
        """
        DELETE FROM person_access_audit
        WHERE personId = :personId
          AND personId <> 'legacy-self'
        """,
    )
    suspend fun eraseAuditsForPerson(personId: String)

    @Query(
        """
        DELETE FROM person_consents
        WHERE personId = :personId
          AND personId <> 'legacy-self'
        """,
    )
    suspend fun eraseConsentsForPerson(personId: String)

    /**
     * Returns rows deleted, so 0 for 'legacy-self' or an unknown id; profile and secret rows of a
     * deleted person go with it through their cascading foreign keys.
     */
    @Query("DELETE FROM persons WHERE id = :personId AND id <> 'legacy-self'")
    suspend fun eraseNonLegacyPerson(personId: String): Int
}
