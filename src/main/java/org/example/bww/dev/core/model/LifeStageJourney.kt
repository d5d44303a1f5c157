/*
 * Holds a fixed catalogue of bilingual journey guides, each tying a JourneyKey to Bangla and
 * English titles and bodies plus a list of topic ids, and chooses which guides to offer for a
 * HealthProfile. suggested maps the profile's life stage to one primary key, adds breastfeeding
 * and caregiver keys from profile flags, and resolves each key through find, so every key it can
 * return must have an entry in guides. topicIds gathers the topic ids used across the whole
 * catalogue.
 */
package org.example.bww.dev.core.model

object LifeStageJourney {
    const val VERSION = 1

    /**
     * Order matters here: find returns the first guide whose key matches, and topicIds yields
     * topic ids in the order guides and their topics appear. Several topic ids, such as
     * finding-care and help-at-home, recur in more than one guide.
     */
    val guides = listOf(
        JourneyGuide(
            key = JourneyKey.EVERYDAY,
            titleBn = "দৈনন্দিন সুস্থতা",
            titleEn = "Everyday wellbeing",
            descriptionBn = "নিজের প্রয়োজন বুঝি, প্রশ্ন গুছাই এবং কোথায় সহায়তা পাব তা দেখি।",
            descriptionEn = "Explore everyday wellbeing, prepare questions and find support.",
            topics = listOf("self-care-rest", "long-term-health", "affordable-foods", "finding-care", "digital-privacy"),
        ),
        JourneyGuide(
            key = JourneyKey.ADOLESCENCE,
            titleBn = "কৈশোর ও বেড়ে ওঠা",
            titleEn = "Adolescence and growing up",
            descriptionBn = "শরীরের পরিবর্তন, প্রথম মাসিক, নিজের সীমা ও বিশ্বস্ত সহায়তা নিয়ে শিখি।",
            descriptionEn = "Learn about body changes, first periods, personal boundaries and trusted support.",
            topics = listOf("body-changes", "first-period", "menstrual-health", "body-boundaries", "trusted-adult", "adolescent-emotions"),
        ),
        JourneyGuide(
            key = JourneyKey.PRECONCEPTION,
            titleBn = "গর্ভধারণের প্রস্তুতি",
            titleEn = "Preparing for pregnancy",
            descriptionBn = "গর্ভধারণের আগে পরিচর্যা ও পরিবার পরিকল্পনা নিয়ে নিজের প্রশ্ন সাজাই।",
            descriptionEn = "Prepare your own questions about preconception care and family planning.",
            topics = listOf("preconception-care", "family-planning", "long-term-health", "finding-care", "support-route"),
        ),
        JourneyGuide(
            key = JourneyKey.PREGNANCY,
            titleBn = "গর্ভকালীন যাত্রা",
            titleEn = "Pregnancy journey",
            descriptionBn = "গর্ভকালীন সেবায় প্রশ্ন, সাক্ষাতের প্রস্তুতি এবং সেবা খোঁজার পথ গুছাই।",
            descriptionEn = "Organize antenatal questions, visit preparation and routes to support.",
            topics = listOf("antenatal-questions", "antenatal-visits", "pregnancy-danger-signs", "pregnancy-food", "birth-preparation", "route-to-care", "appointment-support", "pregnancy-emotions"),
        ),
        JourneyGuide(
            key = JourneyKey.POSTPARTUM,
            titleBn = "সন্তান জন্মের পর",
            titleEn = "After childbirth",
            descriptionBn = "প্রসব-পরবর্তী নিজের যত্ন, মন, ঘরের সহায়তা ও সেবার প্রশ্ন দেখি।",
            descriptionEn = "Explore postpartum self-care questions, emotional wellbeing and support at home.",
            topics = listOf("postpartum-questions", "postpartum-mood", "help-at-home", "postpartum-family-planning", "finding-care", "caregiver-wellbeing"),
        ),
        JourneyGuide(
            key = JourneyKey.BREASTFEEDING,
            titleBn = "বুকের দুধ ও সহায়তা",
            titleEn = "Breastfeeding and support",
            descriptionBn = "খাওয়ানো, নিজের বিশ্রাম ও প্রয়োজনমতো সহায়তার প্রশ্ন তৈরি করি।",
            descriptionEn = "Explore feeding questions, your own rest and support options.",
            topics = listOf("breastfeeding", "feeding-professional", "help-at-home", "caregiver-wellbeing", "finding-care"),
        ),
        JourneyGuide(
            key = JourneyKey.PERIMENOPAUSE,
            titleBn = "মেনোপজের আগে",
            titleEn = "Perimenopause",
            descriptionBn = "বয়সের সঙ্গে পরিবর্তন ও নিজের স্বাস্থ্য নিয়ে প্রশ্ন সাজাই।",
            descriptionEn = "Explore midlife changes and prepare questions about your health.",
            topics = listOf("menopause", "private-body-questions", "pelvic-health", "bone-health", "long-term-health"),
        ),
        JourneyGuide(
            key = JourneyKey.MENOPAUSE,
            titleBn = "মেনোপজ ও পরবর্তী জীবন",
            titleEn = "Menopause and beyond",
            descriptionBn = "মেনোপজ, হাড়ের স্বাস্থ্য ও প্রয়োজনীয় সহায়তা সম্পর্কে জানি।",
            descriptionEn = "Explore menopause, bone health and available support.",
            topics = listOf("menopause", "bone-health", "pelvic-health", "long-term-health", "older-age-support"),
        ),
        JourneyGuide(
            key = JourneyKey.CAREGIVER,
            titleBn = "যত্নদাতারও যত্ন",
            titleEn = "Caregiver wellbeing",
            descriptionBn = "অন্যের যত্নের পাশাপাশি নিজের বিশ্রাম, সীমা ও সহায়তা নিয়েও ভাবি।",
            descriptionEn = "While caring for others, explore your own rest, boundaries and support.",
            topics = listOf("caregiver-wellbeing", "help-at-home", "self-care-rest", "finding-care", "shared-phone"),
        ),
    )

    /**
     * Linear search that throws NoSuchElementException when no guide carries the key; every key
     * suggested can pass has an entry in guides, so it does not throw there.
     */
    fun find(key: JourneyKey) = guides.first { it.key == key }

    /**
     * Returns the primary guide first, then Breastfeeding, then Caregiver, each only when its
     * condition holds; for example a pregnant profile answering YES to breastfeeding and marked as
     * caregiver yields Pregnancy, Breastfeeding and Caregiver, in that order.
     */
    fun suggested(profile: HealthProfile): List<JourneyGuide> {
        // When care content is not visible, only the Everyday guide comes back, whatever the life
        // stage, breastfeeding answer or caregiver flag.
        if (!profile.careVisible) return listOf(find(JourneyKey.EVERYDAY))

        // Any life stage not listed falls through the else branch to Everyday.
        val primary = when (profile.lifeStage) {
            LifeStage.ADOLESCENT -> JourneyKey.ADOLESCENCE
            LifeStage.PLANNING -> JourneyKey.PRECONCEPTION
            LifeStage.PREGNANT -> JourneyKey.PREGNANCY
            LifeStage.POSTPARTUM -> JourneyKey.POSTPARTUM
            LifeStage.PERIMENOPAUSE -> JourneyKey.PERIMENOPAUSE
            LifeStage.MENOPAUSE -> JourneyKey.MENOPAUSE
            else -> JourneyKey.EVERYDAY
        }
        // buildSet keeps insertion order, so the primary guide always comes first, and a key added
        // twice would appear once.
        return buildSet {
            add(primary)
            // Only an explicit YES adds the guide; any other HealthAnswer leaves it out.
            if (profile.breastfeeding == HealthAnswer.YES) add(JourneyKey.BREASTFEEDING)
            if (profile.caregiver) add(JourneyKey.CAREGIVER)
        }.map { find(it) }
    }

    /**
     * flatMapTo into a mutableSetOf collapses shared topics into one entry and keeps first-seen
     * order, so finding-care appears once though five guides list it.
     */
    fun topicIds(): Set<String> = guides.flatMapTo(mutableSetOf()) { it.topics }
}
