/*
 * Checks the consent rules on small hand-built histories. ConsentTimeline.current picks the
 * consent in force for one person and one actor at a given time. PersonAccessPolicy.allowed
 * combines the caller's role, local unlock state and target person with that consent to give a yes
 * or no. Times are plain Long values, so the expiry edges can be tested exactly.
 */
package org.example.bww.dev.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConsentRulesTest {
    private val purposes = setOf(PermissionPurpose.PROFILE_VIEW)
    /**
     * Builds one event for person p1 and actor w1 with PROFILE_VIEW; it expires at 10_000 and is
     * confirmed unless stated otherwise.
     */
    private fun event(id: String, state: ConsentState, at: Long, expires: Long = 10_000, confirmed: Boolean = true) =
        ConsentHistoryItem(id, "p1", "w1", state, purposes, confirmed, at, expires)

    @Test
    fun currentConsentIsTheSingleLatestUnexpiredConfirmedGrant() {
        val grant = event("e1", ConsentState.GRANTED, 100)
        assertEquals(ConsentDecision("p1", "w1", ConsentState.GRANTED, purposes, 10_000, true), ConsentTimeline.current(listOf(grant), "p1", "w1", 500))
        // Each of these cases yields null, in order: a later revoke, two grants at the same time,
        // now equal to the expiry, an unconfirmed grant, a second grant dated after now, a
        // repeated event id, and another actor.
        assertNull(ConsentTimeline.current(listOf(grant, event("e2", ConsentState.REVOKED, 200)), "p1", "w1", 500))
        assertNull(ConsentTimeline.current(listOf(grant, event("e2", ConsentState.GRANTED, 100)), "p1", "w1", 500))
        assertNull(ConsentTimeline.current(listOf(grant), "p1", "w1", 10_000))
        assertNull(ConsentTimeline.current(listOf(event("e1", ConsentState.GRANTED, 100, confirmed = false)), "p1", "w1", 500))
        assertNull(ConsentTimeline.current(listOf(grant, event("e2", ConsentState.GRANTED, 900)), "p1", "w1", 500))
        assertNull(ConsentTimeline.current(listOf(grant, event("e1", ConsentState.GRANTED, 200)), "p1", "w1", 500))
        assertNull(ConsentTimeline.current(listOf(grant), "p1", "other", 500))
    }

    @Test
    fun accessNeedsUnlockAndTheRightRoleOrConsent() {
        val self = AccessContext("p1", ClientRole.SELF, "p1", locallyUnlocked = true, identityVerified = true)
        // Self access needs local unlock and covers only the caller's own person, here p1; with
        // that, even EXPORT passes without any consent.
        assertTrue(PersonAccessPolicy.allowed(self, "p1", PermissionPurpose.EXPORT, null, 1))
        assertFalse(PersonAccessPolicy.allowed(self.copy(locallyUnlocked = false), "p1", PermissionPurpose.EXPORT, null, 1))
        assertFalse(PersonAccessPolicy.allowed(self, "p2", PermissionPurpose.EXPORT, null, 1))
        val worker = AccessContext("w1", ClientRole.HEALTH_WORKER, "p1", locallyUnlocked = true, identityVerified = true)
        val consent = ConsentDecision("p1", "w1", ConsentState.GRANTED, purposes, 1_000, true)
        // A worker passes only with consent from the same actor that covers the purpose and has
        // not expired. At 999 it passes and at 1_000 it fails, so the expiry time is exclusive.
        // The NGO role fails even with that consent.
        assertTrue(PersonAccessPolicy.allowed(worker, "p1", PermissionPurpose.PROFILE_VIEW, consent, 999))
        assertFalse(PersonAccessPolicy.allowed(worker, "p1", PermissionPurpose.PROFILE_VIEW, consent, 1_000))
        assertFalse(PersonAccessPolicy.allowed(worker, "p1", PermissionPurpose.PROFILE_EDIT, consent, 999))
        assertFalse(PersonAccessPolicy.allowed(worker, "p1", PermissionPurpose.PROFILE_VIEW, consent.copy(actorId = "w2"), 999))
        assertFalse(PersonAccessPolicy.allowed(worker, "p1", PermissionPurpose.PROFILE_VIEW, null, 999))
        assertFalse(PersonAccessPolicy.allowed(worker.copy(role = ClientRole.NGO), "p1", PermissionPurpose.PROFILE_VIEW, consent, 999))
    }
}
