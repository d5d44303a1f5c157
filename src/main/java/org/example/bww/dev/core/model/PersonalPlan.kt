/*
 * Builds a profile's plan cards by adding each card when its profile condition holds, with the
 * last two always added. Cards whose ids appear in dismissed are then removed and the rest ordered
 * by priority.
 */
package org.example.bww.dev.core.model

object PersonalPlan {
    const val VERSION = 1

    fun cards(profile: HealthProfile, dismissed: Set<String>): List<PlanCard> =
        buildList {
            if (profile.savedSteps.isEmpty()) add(
                PlanCard("profile-v1", "a07_profile", "a07_why_profile", "profile", 10),
            )
            // Any condition answered YES, or a pregnant or postpartum life stage, adds the
            // organising card.
            if (profile.conditions.values.any { it == HealthAnswer.YES } ||
                profile.lifeStage in setOf(LifeStage.PREGNANT, LifeStage.POSTPARTUM)
            ) add(
                PlanCard("organise-v1", "a07_plan_dates", "a07_why_choices", "reminder/new", 20),
            )
            if (profile.cycleEnabled && profile.careVisible) add(
                PlanCard("calendar-v1", "a07_calendar", "a07_why_calendar", "period", 30),
            )
            add(
                PlanCard("learning-v1", "a07_learning", "a07_why_learning", "learn", 40),
            )
            add(
                PlanCard("services-v1", "a07_services", "a07_why_services", "nearby", 50),
            )
        }.filterNot { it.id in dismissed }.sortedBy { it.priority }
}
