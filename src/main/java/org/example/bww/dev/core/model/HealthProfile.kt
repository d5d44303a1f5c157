/*
 * Holds a user's health answers and feature settings as an immutable value, and decides from those
 * answers whether estimates may be offered. Conditions absent from the map read as unanswered.
 * Companion functions convert life stages to and from string stage codes.
 */
package org.example.bww.dev.core.model

data class HealthProfile(
    val ageBand: AgeBand = AgeBand.UNANSWERED,
    val lifeStage: LifeStage = LifeStage.UNANSWERED,
    val breastfeeding: HealthAnswer = HealthAnswer.UNANSWERED,
    val caregiver: Boolean = false,
    val conditions: Map<KnownCondition, HealthAnswer> = emptyMap(),
    val careVisible: Boolean = true,
    val cycleEnabled: Boolean = false,
    val estimatesEnabled: Boolean = false,
    val cycleHistoryConfirmed: Boolean = false,
    val clinicianDueDate: String = "",
    val postpartumDate: String = "",
    val savedSteps: Set<Int> = emptySet(),
) {
    /**
     * Missing conditions count as UNANSWERED, so estimatesSuitable stays false unless PCOS and
     * THYROID are each explicitly answered NO.
     */
    fun answer(condition: KnownCondition) = conditions[condition] ?: HealthAnswer.UNANSWERED

    /**
     * Estimates are only suitable for an adult in the general or planning stage
     * who is not breastfeeding and has answered "no" to both PCOS and thyroid conditions.
     */
    fun estimatesSuitable(): Boolean =
        ageBand !in setOf(AgeBand.UNDER_18, AgeBand.UNANSWERED, AgeBand.PRIVATE) &&
            lifeStage in setOf(LifeStage.GENERAL, LifeStage.PLANNING) &&
            breastfeeding == HealthAnswer.NO &&
            listOf(KnownCondition.PCOS, KnownCondition.THYROID)
                .all { answer(it) == HealthAnswer.NO }

    companion object {
        /**
         * The round trip is lossy: legacy(PLANNING) gives "YOUNG_ADULT", which reads back as
         * GENERAL, and "MIDLIFE" has no case here, so it reads back as UNANSWERED.
         */
        fun fromLegacy(stage: String): LifeStage = when (stage) {
            "PREGNANCY" -> LifeStage.PREGNANT
            "POSTPARTUM" -> LifeStage.POSTPARTUM
            "EARLY_ADOLESCENCE", "LATER_ADOLESCENCE" -> LifeStage.ADOLESCENT
            "YOUNG_ADULT" -> LifeStage.GENERAL
            else -> LifeStage.UNANSWERED
        }

        /**
         * Stages with no case here return an empty string.
         */
        fun legacy(stage: LifeStage): String = when (stage) {
            LifeStage.PREGNANT -> "PREGNANCY"
            LifeStage.POSTPARTUM -> "POSTPARTUM"
            LifeStage.ADOLESCENT -> "LATER_ADOLESCENCE"
            LifeStage.GENERAL, LifeStage.PLANNING -> "YOUNG_ADULT"
            LifeStage.PERIMENOPAUSE, LifeStage.MENOPAUSE -> "MIDLIFE"
            else -> ""
        }
    }
}
