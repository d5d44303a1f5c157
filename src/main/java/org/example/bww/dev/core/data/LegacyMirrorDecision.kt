/*
 * Compares a legacy record with its verified encrypted copy and picks a mirroring action. When
 * both are absent or the two disagree, it throws instead of returning a decision.
 */
package org.example.bww.dev.core.data

object LegacyMirrorDecision {
    enum class Decision { COPY_AND_VERIFY, ALREADY_VERIFIED, ORPHANED_ENCRYPTED_RECORD }

    fun decide(legacyJson: String?, verifiedEncryptedJson: String?): Decision {
        if (legacyJson == null && verifiedEncryptedJson == null) {
            throw IllegalArgumentException("No record to mirror")
        }
        if (legacyJson == null) return Decision.ORPHANED_ENCRYPTED_RECORD
        if (verifiedEncryptedJson == null) return Decision.COPY_AND_VERIFY
        // The comparison is exact string equality, so the same data with different key order or
        // whitespace also throws.
        if (legacyJson != verifiedEncryptedJson) {
            throw SecurityException(
                "Encrypted mirror differs from legacy source; manual reconciliation required"
            )
        }
        return Decision.ALREADY_VERIFIED
    }
}
