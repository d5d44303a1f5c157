/*
 * Checks the rule sets that turn a HealthProfile into suggestions: the recommendation matrix
 * cards, a reminder's linked suggestion, the personal plan cards and the life-stage journeys. Each
 * profile sets only the fields a case needs, and every other field stays at its default.
 */
package org.example.bww.dev.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GuidanceRulesTest {
    /**
     * Answers YES for each condition passed in.
     */
    private fun yes(vararg c: KnownCondition) = c.associateWith { HealthAnswer.YES }
    /**
     * Drops everything up to the first colon, so matrix-v1:diabetes becomes diabetes.
     */
    private fun ids(cards: List<GuidanceCard>) = cards.map { it.id.substringAfter(':') }

    @Test
    fun matrixSortsByPriorityAndDropsTheGenericCardForACombination() {
        // Diabetes with hypertension has its own combination card, which comes first and replaces
        // the generic multiple-conditions card. Diabetes with asthma has no combination card, so
        // the generic card leads. Dismissing the combination by its full id brings the generic
        // card back.
        assertEquals(listOf("diabetes-hypertension", "diabetes", "hypertension"),
            ids(RecommendationMatrix.cards(HealthProfile(conditions = yes(KnownCondition.DIABETES, KnownCondition.HYPERTENSION)))))
        assertEquals(listOf("multiple-conditions", "diabetes", "asthma"),
            ids(RecommendationMatrix.cards(HealthProfile(conditions = yes(KnownCondition.DIABETES, KnownCondition.ASTHMA)))))
        val dismissedCombination = RecommendationMatrix.cards(
            HealthProfile(conditions = yes(KnownCondition.DIABETES, KnownCondition.HYPERTENSION)), setOf("matrix-v1:diabetes-hypertension"))
        assertEquals(listOf("multiple-conditions", "diabetes", "hypertension"), ids(dismissedCombination))
        // For a pregnant user, the first card routes to the antenatal questions topic.
        assertEquals("topic/antenatal-questions",
            RecommendationMatrix.cards(HealthProfile(lifeStage = LifeStage.PREGNANT, conditions = yes(KnownCondition.HYPERTENSION))).first().route)
    }

    @Test
    fun matrixLimitAndDismissalUseFullIds() {
        val profile = HealthProfile(lifeStage = LifeStage.PREGNANT, conditions = yes(*KnownCondition.entries.toTypedArray()))
        // With pregnancy and every condition, 5 cards come back by default; limit 2 gives 2 and
        // limit 0 gives none. A dismissal without the matrix-v1: prefix hides nothing.
        assertEquals(5, RecommendationMatrix.cards(profile).size)
        assertEquals(2, RecommendationMatrix.cards(profile, limit = 2).size)
        assertEquals(emptyList<GuidanceCard>(), RecommendationMatrix.cards(profile, limit = 0))
        assertEquals(ids(RecommendationMatrix.cards(profile)), ids(RecommendationMatrix.cards(profile, setOf("pregnancy-hypertension"))))
        assertTrue("matrix-v1:cycle" in RecommendationMatrix.ruleIds())
    }

    @Test
    fun suggestionForAReminderMustBeAnEligibleRule() {
        val pregnant = HealthProfile(lifeStage = LifeStage.PREGNANT)
        // A suggestion is returned only when its rule applies to the profile; the same id for a
        // default profile, or an empty id, gives null.
        assertEquals("matrix-v1:pregnancy", ReminderDraftSupport.eligibleSuggestion(pregnant, "matrix-v1:pregnancy")?.id)
        assertNull(ReminderDraftSupport.eligibleSuggestion(HealthProfile(), "matrix-v1:pregnancy"))
        assertNull(ReminderDraftSupport.eligibleSuggestion(pregnant, ""))
    }

    @Test
    fun personalPlanAddsCardsFromTheProfileAndHidesDismissedOnes() {
        // A default profile gets three cards. Postpartum with cycle tracking and a saved step
        // drops the profile card and puts the organise and calendar cards first. careVisible false
        // removes the calendar card, and a dismissed id removes services.
        assertEquals(listOf("profile-v1", "learning-v1", "services-v1"), PersonalPlan.cards(HealthProfile(), emptySet()).map { it.id })
        val busy = HealthProfile(lifeStage = LifeStage.POSTPARTUM, cycleEnabled = true, savedSteps = setOf(0))
        assertEquals(listOf("organise-v1", "calendar-v1", "learning-v1", "services-v1"), PersonalPlan.cards(busy, emptySet()).map { it.id })
        assertEquals(listOf("organise-v1", "learning-v1"), PersonalPlan.cards(busy.copy(careVisible = false), setOf("services-v1")).map { it.id })
    }

    @Test
    fun journeysStartWithTheLifeStageGuide() {
        // A default profile gets only the everyday guide. Pregnancy, a YES breastfeeding answer
        // and caregiver each add their guide in that order. A menopause caregiver with careVisible
        // false still gets only everyday. Planning gives preconception, and an UNSURE
        // breastfeeding answer adds nothing.
        fun keys(p: HealthProfile) = LifeStageJourney.suggested(p).map { it.key }
        assertEquals(listOf(JourneyKey.EVERYDAY), keys(HealthProfile()))
        assertEquals(listOf(JourneyKey.PREGNANCY, JourneyKey.BREASTFEEDING, JourneyKey.CAREGIVER),
            keys(HealthProfile(lifeStage = LifeStage.PREGNANT, breastfeeding = HealthAnswer.YES, caregiver = true)))
        assertEquals(listOf(JourneyKey.EVERYDAY), keys(HealthProfile(lifeStage = LifeStage.MENOPAUSE, careVisible = false, caregiver = true)))
        assertEquals(listOf(JourneyKey.PRECONCEPTION), keys(HealthProfile(lifeStage = LifeStage.PLANNING, breastfeeding = HealthAnswer.UNSURE)))
    }
}
