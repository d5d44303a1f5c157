/*
 * Pins the input rules of ProfileRules and the legacy code mapping of HealthProfile with fixed
 * example values; invalid names throw, while invalid phone numbers come back as null.
 */
package org.example.bww.dev.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ProfileRulesTest {
    @Test
    fun namesAreCollapsedAndLimitedTo60CodePoints() {
        // Leading and trailing blanks go and the inner run of spaces shrinks to one.
        assertEquals("Rina Akter", ProfileRules.normalizeName("  Rina    Akter "))
        // Sixty copies of one Bengali letter, 180 bytes in UTF-8, still pass, so the limit is not
        // a byte count.
        assertEquals("র".repeat(60), ProfileRules.normalizeName("র".repeat(60)))
        assertThrows(IllegalArgumentException::class.java) { ProfileRules.normalizeName("a".repeat(61)) }
        assertThrows(IllegalArgumentException::class.java) { ProfileRules.normalizeName("Rina\u0000") }
        // A zero-width space inside the name is refused rather than silently stripped.
        assertThrows(IllegalArgumentException::class.java) { ProfileRules.normalizeName("Ri\u200Bna") }
    }

    @Test
    fun bangladeshMobileNumbersNormaliseToE164() {
        assertEquals("+8801712345678", ProfileRules.bangladeshPhone("+880 1712-345678"))
        assertEquals("+8801712345678", ProfileRules.bangladeshPhone("8801712345678"))
        // Bengali digits with the local leading 0 convert to the same +880 form as the Latin
        // input.
        assertEquals("+8801912345678", ProfileRules.bangladeshPhone("০১৯১২৩৪৫৬৭৮"))
        assertNull(ProfileRules.bangladeshPhone("01212345678"))   // no such operator prefix
        assertNull(ProfileRules.bangladeshPhone("0171234567"))
        assertNull(ProfileRules.bangladeshPhone("+91 1712345678"))
    }

    @Test
    fun lifeStageLegacyCodesMapBothWays() {
        assertEquals(LifeStage.PREGNANT, HealthProfile.fromLegacy("PREGNANCY"))
        assertEquals(LifeStage.ADOLESCENT, HealthProfile.fromLegacy("EARLY_ADOLESCENCE"))
        assertEquals(LifeStage.UNANSWERED, HealthProfile.fromLegacy("MIDLIFE"))
        assertEquals("YOUNG_ADULT", HealthProfile.legacy(LifeStage.PLANNING))
        assertEquals("MIDLIFE", HealthProfile.legacy(LifeStage.MENOPAUSE))
        assertEquals("", HealthProfile.legacy(LifeStage.PRIVATE))
    }
}
