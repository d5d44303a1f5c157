/*
 * Both assisted access entry points throw SecurityException with an ASSISTED_ACCESS_DISABLED
 * message on every call, whatever context, consent or time is passed in.
 */
package org.example.bww.dev.core.data

import org.example.bww.dev.core.model.AccessContext
import org.example.bww.dev.core.model.ConsentDecision

class PersonPrivateProfileVault(
    private val dao: PersonPrivateProfileDao,
) {
    suspend fun write(
        ctx: AccessContext,
        targetPersonId: String,
        consent: ConsentDecision,
        nowMs: Long,
        @Suppress("UNUSED_PARAMETER") json: String,
    ) {
        throw SecurityException("ASSISTED_ACCESS_DISABLED: verified worker session unavailable")
    }

    /**
     * Callers must handle SecurityException; no String is ever returned.
     */
    suspend fun read(
        ctx: AccessContext,
        targetPersonId: String,
        consent: ConsentDecision,
        nowMs: Long,
    ): String {
        throw SecurityException("ASSISTED_ACCESS_DISABLED: verified worker session unavailable")
    }
}
