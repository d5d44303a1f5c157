/*
 * Enumerates the keys a JourneyGuide can be identified by.
 */
package org.example.bww.dev.core.model

enum class JourneyKey {
    EVERYDAY,
    ADOLESCENCE,
    PRECONCEPTION,
    PREGNANCY,
    POSTPARTUM,
    BREASTFEEDING,
    PERIMENOPAUSE,
    MENOPAUSE,
    CAREGIVER,
}
