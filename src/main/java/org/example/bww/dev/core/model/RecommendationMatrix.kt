/*
 * Turns a HealthProfile into a short, ordered list of bilingual guidance cards, driven by one
 * fixed table of rules. Each rule pairs a predicate over the profile with Bengali and English
 * title and reason text, plus a priority, an optional topic and trigger tags. cards() runs every
 * predicate, turns each match into a card with a versioned id, drops dismissed ids, sorts, removes
 * the generic multiple-conditions card when a more specific combination matched, and then
 * truncates. topicIds() and ruleIds() read the same table as catalogs, and ruleIds() builds ids in
 * the same format as asCard(). The rule list is built once when the object initializes and is
 * never mutated, so calls share no changing state and can come in any order.
 */
package org.example.bww.dev.core.model

/**
 * Versioned, deterministic recommendation matrix.
 *
 * Every card is derived from the [HealthProfile] alone. Output order is
 * fully determined by `(priority, id)` ascending, so the same inputs
 * always yield the same cards.
 *
 * Only rules reviewed as [GuidanceReview.NON_CLINICAL] are emitted.
 */
object RecommendationMatrix {

    /**
     * Embedded in every card id and every entry of ruleIds(). Changing it changes all ids, so a
     * dismissed set saved under one value no longer matches any card produced under another.
     */
    const val VERSION = 1

    /**
     * One row of the matrix. code becomes the suffix of the card id and must be unique across the
     * table, because two rules with the same code would emit identical ids, be hidden together by
     * one dismissal and collapse to a single entry in ruleIds(). priority is the primary sort key,
     * where lower values come first. eligible is the only input that depends on the profile.
     * review defaults to NON_CLINICAL, and cards() drops any rule that carries another value.
     */
    private data class Rule(
        val code: String,
        val priority: Int,
        val topic: String?,
        val triggers: Set<String>,
        val titleBn: String,
        val titleEn: String,
        val reasonBn: String,
        val reasonEn: String,
        val eligible: (HealthProfile) -> Boolean,
        val review: GuidanceReview = GuidanceReview.NON_CLINICAL,
    ) {
        /**
         * Copies the rule's text and metadata unchanged and builds the id from VERSION and code.
         * For example, with VERSION 1 the rule coded "pregnancy" yields the id
         * "matrix-v1:pregnancy". The priority is copied onto the card because cards() sorts and
         * filters on card fields, not on rules.
         */
        fun asCard(): GuidanceCard = GuidanceCard(
            id = "matrix-v$VERSION:$code",
            titleBn = titleBn,
            titleEn = titleEn,
            reasonBn = reasonBn,
            reasonEn = reasonEn,
            topicId = topic,
            priority = priority,
            triggers = triggers,
            review = review,
        )
    }

    // --- shared predicate helpers ---

    private fun HealthProfile.yes(condition: KnownCondition): Boolean =
        answer(condition) == HealthAnswer.YES

    /**
     * Builds a predicate that holds only when the life stage is PREGNANT and the given condition
     * is answered exactly YES. Any other answer for that condition fails, even while pregnant.
     */
    private fun pregnantAnd(condition: KnownCondition): (HealthProfile) -> Boolean = { p ->
        p.lifeStage == LifeStage.PREGNANT && p.yes(condition)
    }

    /**
     * Builds a predicate that needs both conditions answered YES. Because it is a plain
     * conjunction, swapping a and b gives the same result.
     */
    private fun pair(
        a: KnownCondition,
        b: KnownCondition,
    ): (HealthProfile) -> Boolean = { p -> p.yes(a) && p.yes(b) }

    /**
     * Each rule is evaluated on its own, so one profile often matches several tiers. For instance,
     * a pregnant profile with hypertension YES matches pregnancy-hypertension (10), pregnancy (30)
     * and hypertension (41), and all three can appear. The list order does not affect output,
     * since cards() sorts. Priorities are currently all distinct, so the id tie-break never
     * decides order. The ranges 10 to 17 matter beyond sorting, because cards() treats any card in
     * that range as a combination match and suppresses multiple-conditions (18). Moving a rule
     * into or out of that range therefore changes suppression. multiple-conditions counts YES
     * answers across the whole conditions map and needs at least two. cycle needs both careVisible
     * and cycleEnabled to be true.
     */
    private val rules: List<Rule> = listOf(
        // --- Priority 10s: pregnancy + known condition (highest) ---
        Rule(
            code = "pregnancy-hypertension",
            priority = 10,
            topic = "antenatal-questions",
            triggers = setOf("PREGNANT", "HYPERTENSION"),
            titleBn = "গর্ভাবস্থা ও রক্তচাপ: প্রশ্ন সাজাই",
            titleEn = "Pregnancy and blood pressure: prepare questions",
            reasonBn = "আপনি গর্ভাবস্থা এবং উচ্চ রক্তচাপ আছে বলেছেন। চিকিৎসকের কাছে জিজ্ঞাসা করার বিষয় লিখে রাখতে পারেন।",
            reasonEn = "You selected pregnancy and hypertension. You can prepare questions for your clinician.",
            eligible = pregnantAnd(KnownCondition.HYPERTENSION),
        ),
        Rule(
            code = "pregnancy-diabetes",
            priority = 11,
            topic = "antenatal-questions",
            triggers = setOf("PREGNANT", "DIABETES"),
            titleBn = "গর্ভাবস্থা ও ডায়াবেটিস: প্রশ্ন সাজাই",
            titleEn = "Pregnancy and diabetes: prepare questions",
            reasonBn = "আপনি গর্ভাবস্থা এবং ডায়াবেটিস আছে বলেছেন। আপনার চিকিৎসকের পরিকল্পনা ও প্রশ্ন গুছিয়ে রাখুন।",
            reasonEn = "You selected pregnancy and diabetes. Organize questions and the plan provided by your clinician.",
            eligible = pregnantAnd(KnownCondition.DIABETES),
        ),
        Rule(
            code = "pregnancy-anemia",
            priority = 12,
            topic = "antenatal-questions",
            triggers = setOf("PREGNANT", "ANEMIA"),
            titleBn = "গর্ভাবস্থা ও রক্তস্বল্পতা: সেবায় প্রশ্ন",
            titleEn = "Pregnancy and anemia: visit questions",
            reasonBn = "আপনি গর্ভাবস্থা এবং পরিচিত রক্তস্বল্পতার কথা জানিয়েছেন। পরবর্তী সেবায় প্রশ্নের তালিকা নিতে পারেন।",
            reasonEn = "You reported pregnancy and known anemia. Consider taking a question list to your next care visit.",
            eligible = pregnantAnd(KnownCondition.ANEMIA),
        ),
        Rule(
            code = "pregnancy-thyroid",
            priority = 13,
            topic = "antenatal-questions",
            triggers = setOf("PREGNANT", "THYROID"),
            titleBn = "গর্ভাবস্থা ও থাইরয়েড: প্রশ্ন সাজাই",
            titleEn = "Pregnancy and thyroid: prepare questions",
            reasonBn = "আপনি গর্ভাবস্থা ও থাইরয়েড সমস্যার কথা জানিয়েছেন। আপনার স্বাস্থ্যকর্মীকে জিজ্ঞাসা করার বিষয় সাজাতে পারেন।",
            reasonEn = "You selected pregnancy and a thyroid condition. Prepare questions for your qualified care provider.",
            eligible = pregnantAnd(KnownCondition.THYROID),
        ),
        // --- Priority 14..18: combinations ---
        Rule(
            code = "diabetes-hypertension",
            priority = 14,
            topic = "long-term-health",
            triggers = setOf("DIABETES", "HYPERTENSION"),
            titleBn = "দুটি দীর্ঘমেয়াদি অবস্থা: তথ্য গুছাই",
            titleEn = "Two ongoing conditions: organize information",
            reasonBn = "আপনি ডায়াবেটিস ও উচ্চ রক্তচাপ দুটিই জানিয়েছেন। নিজের স্বাস্থ্যবিষয়ক প্রশ্ন ও সাক্ষাতের তারিখ নোট রাখতে পারেন।",
            reasonEn = "You reported both diabetes and hypertension. You can organize your health questions and appointment dates.",
            eligible = pair(KnownCondition.DIABETES, KnownCondition.HYPERTENSION),
        ),
        Rule(
            code = "asthma-copd",
            priority = 15,
            topic = "long-term-health",
            triggers = setOf("ASTHMA", "COPD"),
            titleBn = "শ্বাসকষ্ট-সম্পর্কিত দুটি অবস্থা: প্রশ্ন",
            titleEn = "Two respiratory conditions: prepare questions",
            reasonBn = "আপনি অ্যাজমা ও COPD দুটিই জানিয়েছেন। এগুলো স্বনির্ণয় নয়; পরিচিত অবস্থাগুলো চিকিৎসকের সঙ্গে পর্যালোচনার জন্য নোট রাখুন।",
            reasonEn = "You selected asthma and COPD. These are self-reported, not app diagnoses; prepare a review with your clinician.",
            eligible = pair(KnownCondition.ASTHMA, KnownCondition.COPD),
        ),
        Rule(
            code = "pcos-thyroid",
            priority = 16,
            topic = "pelvic-health",
            triggers = setOf("PCOS", "THYROID"),
            titleBn = "PCOS ও থাইরয়েড: নিজের প্রশ্ন",
            titleEn = "PCOS and thyroid: your questions",
            reasonBn = "আপনি PCOS ও থাইরয়েডের সমস্যা বলেছেন। আপনার জানা বিষয় ও প্রশ্ন গুছিয়ে রাখতে পারেন।",
            reasonEn = "You selected PCOS and a thyroid condition. Organize your existing information and questions.",
            eligible = pair(KnownCondition.PCOS, KnownCondition.THYROID),
        ),
        Rule(
            code = "postpartum-breastfeeding",
            priority = 17,
            topic = "postpartum-questions",
            triggers = setOf("POSTPARTUM", "BREASTFEEDING"),
            titleBn = "প্রসবের পর ও বুকের দুধ: সহায়তার প্রশ্ন",
            titleEn = "After birth and breastfeeding: support questions",
            reasonBn = "আপনি প্রসব-পরবর্তী পর্যায় এবং বুকের দুধ খাওয়ানোর তথ্য দিয়েছেন। প্রয়োজনীয় সহায়তার প্রশ্ন সাজাতে পারেন।",
            reasonEn = "You selected postpartum and breastfeeding. Prepare questions about the support you want.",
            eligible = {
                it.lifeStage == LifeStage.POSTPARTUM &&
                    it.breastfeeding == HealthAnswer.YES
            },
        ),
        Rule(
            code = "multiple-conditions",
            priority = 18,
            topic = "long-term-health",
            triggers = setOf("MULTIPLE_CONDITIONS"),
            titleBn = "একাধিক স্বাস্থ্যসমস্যা: এক জায়গায় লিখি",
            titleEn = "Multiple conditions: organize your notes",
            reasonBn = "আপনি একাধিক পরিচিত স্বাস্থ্যসমস্যা জানিয়েছেন। প্রতিটির তথ্য ও নিজের প্রশ্ন একই জায়গায় গুছিয়ে রাখুন।",
            reasonEn = "You reported more than one known condition. Organize the information and your questions in one place.",
            eligible = { it.conditions.values.count { answer -> answer == HealthAnswer.YES } >= 2 },
        ),
        // --- Priority 30s: life-stage topics ---
        Rule(
            code = "pregnancy",
            priority = 30,
            topic = "antenatal-questions",
            triggers = setOf("PREGNANT"),
            titleBn = "গর্ভকালীন সেবার জন্য প্রশ্ন",
            titleEn = "Prepare for antenatal visits",
            reasonBn = "আপনি গর্ভাবস্থা বেছে নিয়েছেন। পরের সেবায় কী জিজ্ঞাসা করবেন, তা আগে লিখে রাখতে পারেন।",
            reasonEn = "You selected pregnancy. You can prepare questions for your next antenatal visit.",
            eligible = { it.lifeStage == LifeStage.PREGNANT },
        ),
        Rule(
            code = "postpartum",
            priority = 31,
            topic = "postpartum-questions",
            triggers = setOf("POSTPARTUM"),
            titleBn = "প্রসব-পরবর্তী সহায়তার প্রশ্ন",
            titleEn = "Postpartum support questions",
            reasonBn = "আপনি প্রসব-পরবর্তী পর্যায় বেছে নিয়েছেন। আপনার নিজের যত্নের প্রশ্ন সাজাতে পারেন।",
            reasonEn = "You selected postpartum. Prepare questions about your own recovery and support.",
            eligible = { it.lifeStage == LifeStage.POSTPARTUM },
        ),
        Rule(
            code = "planning",
            priority = 32,
            topic = "preconception-care",
            triggers = setOf("PLANNING"),
            titleBn = "গর্ভধারণের আগে কী জানতে চাই",
            titleEn = "Questions before pregnancy",
            reasonBn = "আপনি গর্ভধারণের পরিকল্পনা করছেন বলেছেন। প্রয়োজনীয় প্রশ্ন আগে নোট করতে পারেন।",
            reasonEn = "You selected planning pregnancy. Consider noting questions for your care provider.",
            eligible = { it.lifeStage == LifeStage.PLANNING },
        ),
        Rule(
            code = "adolescence",
            priority = 33,
            topic = "body-changes",
            triggers = setOf("ADOLESCENT"),
            titleBn = "বেড়ে ওঠা ও নিজের প্রশ্ন",
            titleEn = "Growing up and your questions",
            reasonBn = "আপনি কৈশোর পর্যায় বেছে নিয়েছেন। নিজের শরীর ও অনুভূতির বিষয়ে জানতে পারেন।",
            reasonEn = "You selected adolescence. Explore questions about body changes and feelings.",
            eligible = { it.lifeStage == LifeStage.ADOLESCENT },
        ),
        Rule(
            code = "menopause",
            priority = 34,
            topic = "menopause",
            triggers = setOf("PERIMENOPAUSE", "MENOPAUSE"),
            titleBn = "মধ্যবয়স ও মেনোপজ নিয়ে জানা",
            titleEn = "Midlife and menopause learning",
            reasonBn = "আপনি মেনোপজ-সম্পর্কিত জীবনপর্যায় বেছে নিয়েছেন। নিজের প্রশ্নগুলো সাজিয়ে শিখতে পারেন।",
            reasonEn = "You selected a menopause-related life stage. Explore educational questions.",
            eligible = {
                it.lifeStage == LifeStage.PERIMENOPAUSE ||
                    it.lifeStage == LifeStage.MENOPAUSE
            },
        ),
        Rule(
            code = "breastfeeding",
            priority = 35,
            topic = "breastfeeding",
            triggers = setOf("BREASTFEEDING"),
            titleBn = "বুকের দুধ ও সহায়তা",
            titleEn = "Breastfeeding and support",
            reasonBn = "আপনি বুকের দুধ খাওয়াচ্ছেন বলেছেন। সহায়তা ও শেখার বিষয়গুলো দেখতে পারেন।",
            reasonEn = "You selected breastfeeding. Explore information and questions about support.",
            eligible = { it.breastfeeding == HealthAnswer.YES },
        ),
        // --- Priority 40s: known conditions alone ---
        Rule(
            code = "diabetes",
            priority = 40,
            topic = "long-term-health",
            triggers = setOf("DIABETES"),
            titleBn = "ডায়াবেটিস নিয়ে নিজের প্রশ্ন",
            titleEn = "Questions about diabetes",
            reasonBn = "আপনি ডায়াবেটিস আছে জানিয়েছেন। আপনার নিজের স্বাস্থ্যতথ্য ও প্রশ্ন গুছিয়ে রাখতে পারেন।",
            reasonEn = "You reported diabetes. Organize your health information and questions.",
            eligible = { it.yes(KnownCondition.DIABETES) },
        ),
        Rule(
            code = "hypertension",
            priority = 41,
            topic = "long-term-health",
            triggers = setOf("HYPERTENSION"),
            titleBn = "রক্তচাপ নিয়ে নিজের প্রশ্ন",
            titleEn = "Questions about blood pressure",
            reasonBn = "আপনি উচ্চ রক্তচাপ আছে বলেছেন। আপনার জানা তথ্য ও প্রশ্ন গুছিয়ে রাখতে পারেন।",
            reasonEn = "You reported hypertension. Organize your information and questions.",
            eligible = { it.yes(KnownCondition.HYPERTENSION) },
        ),
        Rule(
            code = "thyroid",
            priority = 42,
            topic = "long-term-health",
            triggers = setOf("THYROID"),
            titleBn = "থাইরয়েড সমস্যা নিয়ে প্রশ্ন",
            titleEn = "Questions about thyroid conditions",
            reasonBn = "আপনি থাইরয়েডের সমস্যা আছে বলেছেন। নিজের প্রশ্ন সাজিয়ে রাখতে পারেন।",
            reasonEn = "You reported a thyroid condition. Organize your questions.",
            eligible = { it.yes(KnownCondition.THYROID) },
        ),
        Rule(
            code = "asthma",
            priority = 43,
            topic = "long-term-health",
            triggers = setOf("ASTHMA"),
            titleBn = "হাঁপানি নিয়ে প্রশ্ন",
            titleEn = "Questions about asthma",
            reasonBn = "আপনি অ্যাজমা আছে বলেছেন। নিজের প্রশ্ন ও আগের পরিচিত তথ্য নোট রাখতে পারেন।",
            reasonEn = "You reported asthma. Record your questions and known information.",
            eligible = { it.yes(KnownCondition.ASTHMA) },
        ),
        Rule(
            code = "copd",
            priority = 44,
            topic = "long-term-health",
            triggers = setOf("COPD"),
            titleBn = "COPD নিয়ে প্রশ্ন",
            titleEn = "Questions about COPD",
            reasonBn = "আপনি COPD আছে বলেছেন। নিজের প্রশ্ন ও পরিচিত তথ্য নোট রাখতে পারেন।",
            reasonEn = "You reported COPD. Organize your questions and known information.",
            eligible = { it.yes(KnownCondition.COPD) },
        ),
        Rule(
            code = "anemia",
            priority = 45,
            topic = "anemia-learning",
            triggers = setOf("ANEMIA"),
            titleBn = "রক্তস্বল্পতা নিয়ে জানা",
            titleEn = "Learning about anemia",
            reasonBn = "আপনি রক্তস্বল্পতা আছে বলেছেন। সংশ্লিষ্ট শিক্ষা ও নিজের প্রশ্ন দেখতে পারেন।",
            reasonEn = "You reported known anemia. Explore related learning and your questions.",
            eligible = { it.yes(KnownCondition.ANEMIA) },
        ),
        Rule(
            code = "pcos",
            priority = 46,
            topic = "pelvic-health",
            triggers = setOf("PCOS"),
            titleBn = "PCOS নিয়ে নিজের প্রশ্ন",
            titleEn = "Questions about PCOS",
            reasonBn = "আপনি PCOS আছে বলেছেন। নিজের প্রশ্ন গুছিয়ে রাখতে পারেন।",
            reasonEn = "You reported PCOS. Prepare your own questions.",
            eligible = { it.yes(KnownCondition.PCOS) },
        ),
        // --- Priority 50: period tracking ---
        Rule(
            code = "cycle",
            priority = 50,
            topic = "menstrual-health",
            triggers = setOf("CYCLE_TRACKING"),
            titleBn = "মাসিকের রেকর্ড ও পরিচ্ছন্নতা",
            titleEn = "Period records and hygiene",
            reasonBn = "আপনি মাসিকের হিসাব রাখতে চান বলেছেন। নিজের রেকর্ড দেখতে ও স্বাস্থ্যশিক্ষা পড়তে পারেন।",
            reasonEn = "You opted into period tracking. You can review your records and related learning.",
            eligible = { it.careVisible && it.cycleEnabled },
        ),
    )

    /**
     * Cards for [profile], excluding locally [dismissed] ids, in
     * deterministic `(priority, id)` ascending order, capped at
     * [limit]. Output is a function of inputs alone.
     */
    fun cards(
        profile: HealthProfile,
        dismissed: Set<String> = emptySet(),
        limit: Int = 5,
    ): List<GuidanceCard> {
        // A zero or negative limit returns an empty list before any predicate runs, so take()
        // never receives a negative count.
        if (limit <= 0) return emptyList()
        // Rules are filtered on review and the profile predicate, converted to cards, and then
        // filtered on dismissed ids. Dismissal is checked against the full versioned id, so a bare
        // code such as "diabetes" in the dismissed set hides nothing. sortedWith must collect the
        // whole sequence before anything comes out, so all eligible cards are sorted before
        // suppression and the limit apply. Every id shares the "matrix-vN:" prefix, so the id
        // tie-break effectively compares codes.
        val eligible = rules
            .asSequence()
            .filter { it.review == GuidanceReview.NON_CLINICAL && it.eligible(profile) }
            .map { it.asCard() }
            .filter { it.id !in dismissed }
            .sortedWith(compareBy({ it.priority }, { it.id }))
            .toList()
        // When any combination card (priority 10..17) matched, the generic
        // multiple-conditions card is dropped.
        val targeted = eligible.any { it.priority in 10..17 }
        // Suppression runs after dismissal, so it looks only at combination cards that survived
        // it. If the user dismissed every matching combination card, targeted is false and
        // multiple-conditions shows again. The limit applies last, after the removal. Worked
        // example: a non-pregnant profile with diabetes and hypertension both YES first yields
        // diabetes-hypertension (14), multiple-conditions (18), diabetes (40) and hypertension
        // (41). Because 14 lies in 10..17, card 18 is removed, leaving three cards under the
        // default limit of 5.
        return (if (targeted) eligible.filterNot { it.id == "matrix-v$VERSION:multiple-conditions" } else eligible).take(limit)
    }

    /** Catalog of every topic id the matrix may reference. */
    fun topicIds(): Set<String> = rules.mapNotNull { it.topic }.toSet()

    /** Catalog of every stable rule id the matrix may emit. */
    fun ruleIds(): Set<String> = rules.map { "matrix-v$VERSION:${it.code}" }.toSet()
}
