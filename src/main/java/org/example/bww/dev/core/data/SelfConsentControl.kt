/*
 * Records and withdraws consent entries for one fixed person id in the local Room database, kept
 * separately for each normalized actor code. saveDraft appends a PENDING record for a set of
 * purposes unless that actor's newest record is REVOKED. Withdrawal appends a REVOKED record
 * timestamped after the actor's latest record, with the read and the insert inside one
 * transaction.
 */
package org.example.bww.dev.core.data

import androidx.room.withTransaction
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.flow.Flow
import org.example.bww.dev.core.model.PermissionPurpose

/** Local self-surface for the PersonConsentRecord ledger. */
class SelfConsentControl(private val db: LocalDatabase) {
    private val id = "legacy-self"
    private fun getDao(): PersonRegistryDao = db.personRegistryDao()

    fun observeLocal(): Flow<List<PersonConsentRecord>> = getDao().observeConsentsForPerson(id)

    /** Normalizes an actor reference to an upper-case code and rejects anything that does not fit the code format. */
    private fun actorCode(value: String): String {
        val code = value.trim().uppercase()
        // Accepts 3 to 40 characters, where the first is a letter or digit; for example " ab-12 "
        // becomes "AB-12" and passes.
        require(Regex("[A-Z0-9][A-Z0-9_-]{2,39}").matches(code)) { "Use a non-identifying worker reference code" }
        return code
    }

    suspend fun saveDraft(actorReference: String, selected: Set<PermissionPurpose>, nowMs: Long = System.currentTimeMillis()) {
        val actor = actorCode(actorReference)
        require(selected.isNotEmpty())
        require(selected.none { it == PermissionPurpose.EXPORT })
        require(nowMs >= 0)
        val newest = getDao().newestConsent(id, actor)
        require(newest?.state != "REVOKED")
        // Purpose names are sorted and comma-joined, and the value after PENDING is nowMs plus
        // seven days (604800000 ms).
        getDao().insertConsent(PersonConsentRecord(UUID.randomUUID().toString(), id, actor, selected.map { it.name }.sorted().joinToString(","), "PENDING", nowMs + 7L * 24 * 60 * 60_000, false, nowMs))
    }

    suspend fun withdrawForActor(actorReference: String, nowMs: Long = System.currentTimeMillis()) {
        val actor = actorCode(actorReference)
        db.withTransaction { withdrawInternal(actor, nowMs) }
    }

    private suspend fun withdrawInternal(actor: String, nowMs: Long) {
        val history = getDao().consentHistory(id, actor)
        // An actor with no history gets no REVOKED record.
        if (history.isEmpty()) return
        val newest = history.maxOf { it.recordedEpochMs }
        // The bound keeps newest + 1 from overflowing. With nowMs 100 and newest 150, the
        // withdrawal time is 151.
        require(newest < Long.MAX_VALUE && nowMs >= 0)
        // The withdrawal must sort after every earlier record of this actor.
        val withdrawalTime = max(nowMs, newest + 1)
        getDao().insertConsent(PersonConsentRecord(UUID.randomUUID().toString(), id, actor, "", "REVOKED", withdrawalTime, false, withdrawalTime))
    }

    suspend fun withdrawAllLocal() = db.withTransaction {
        val now = System.currentTimeMillis()
        // distinct() withdraws each actor once, and all share one timestamp.
        val actors = getDao().consentsForPerson(id).map { it.actorId }.distinct()
        actors.forEach { withdrawInternal(it, now) }
    }
}
