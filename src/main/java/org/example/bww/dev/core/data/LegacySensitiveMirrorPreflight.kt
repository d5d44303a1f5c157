/*
 * Reads the legacy-self reminders, periods and reminder events from Room and encodes each one as
 * JSON. It then compares each JSON with the vault copy through LegacyMirrorDecision. A single
 * mutex-guarded call sorts every candidate first, then saves the ones picked, and finally counts
 * vault ids of the three types that have no Room row. All counts are returned in a Summary.
 */
package org.example.bww.dev.core.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Copies the self-owned reminder, period and reminder-event rows from Room into the vault.
 *
 * Each row is checked against what the vault already holds. Rows that still need to be copied
 * are saved, rows that are already verified are only counted, and vault ids with no matching
 * Room row are reported as stale.
 */
class LegacySensitiveMirrorPreflight(
    private val dao: PersonOwnedRecordsDao,
    private val secretDao: PersonSecretDao,
    private val vault: SelfSecretVault,
) {
    /**
     * Makes overlapping inspectAndCopy calls on this instance run one after another, so two passes
     * never sort and save rows at the same time.
     */
    private val lock = Mutex()

    suspend fun inspectAndCopy(): Summary = lock.withLock {
        val reminders = dao.allReminders("legacy-self")
        val periods = dao.allPeriods("legacy-self")
        val events = dao.allEvents("legacy-self")
        val candidates = buildList {
            addAll(reminders.map { Candidate("REMINDER", it.id, LegacySensitiveCodec.reminder(it)) })
            addAll(periods.map { Candidate("PERIOD", it.id, LegacySensitiveCodec.period(it)) })
            addAll(events.map { Candidate("REMINDER_EVENT", it.id, LegacySensitiveCodec.event(it)) })
        }
        var verified = 0
        // Every candidate is sorted before the first save, so a failed require or error ends the
        // pass with nothing written to the vault.
        val toCopy = candidates.filter { candidate ->
            require(candidate.id.isNotBlank() && candidate.id.length <= 128 && '\u0000' !in candidate.id)
            // The limit counts UTF-8 bytes, not chars. A 20000-char string of two-byte characters
            // is 40000 bytes and fails.
            require(candidate.json.toByteArray(Charsets.UTF_8).size in 1..32768)
            val existing = secretDao.get("legacy-self", candidate.type, candidate.id)
            // The vault is read only when secretDao holds a row for this key. Otherwise decide
            // gets null for the existing JSON.
            val existingJson = if (existing == null) null else vault.readSelf(candidate.type, candidate.id)
            when (
                LegacyMirrorDecision.decide(
                    legacyJson = candidate.json,
                    verifiedEncryptedJson = existingJson,
                )
            ) {
                LegacyMirrorDecision.Decision.COPY_AND_VERIFY -> true
                LegacyMirrorDecision.Decision.ALREADY_VERIFIED -> {
                    verified += 1
                    false
                }
                // If decide returns this outcome, an IllegalStateException is thrown before any
                // save happens.
                LegacyMirrorDecision.Decision.ORPHANED_ENCRYPTED_RECORD -> error("Unreachable")
            }
        }
        toCopy.forEach { candidate ->
            vault.saveSelf(candidate.type, candidate.id, candidate.json)
        }
        // Each key pairs a type with an id, so the same id under REMINDER and PERIOD counts as two
        // keys.
        val sourceKeys = candidates.map { it.type to it.id }.toSet()
        // These vault ids are only counted here and are left in place.
        val stale = listOf(
            "REMINDER",
            "PERIOD",
            "REMINDER_EVENT",
        ).sumOf { type ->
            secretDao.allIdsForSelfType(type).count { type to it !in sourceKeys }
        }
        // Because of the throw above, reminders + periods + events always equals alreadyVerified +
        // copied.
        Summary(reminders.size, periods.size, events.size, verified, toCopy.size, stale)
    }

    data class Summary(
        val reminders: Int,
        val periods: Int,
        val events: Int,
        val alreadyVerified: Int,
        val copied: Int,
        val staleVaultOnly: Int,
    )

    private data class Candidate(val type: String, val id: String, val json: String)
}
