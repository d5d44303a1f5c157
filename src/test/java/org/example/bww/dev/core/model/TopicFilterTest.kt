/*
 * Checks TopicFilter.matches against one catalogued WASH topic: an unset filter keeps it, each set
 * field narrows on its own, and the query searches the Bengali and English texts.
 */
package org.example.bww.dev.core.model

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TopicFilterTest {
    private val topic = Topic(
        "handwashing", "handwashing", 1, Track.WASH, TextPair("হাত ধোয়া", "Handwashing"), TextPair("সাবান দিয়ে", "Soap and water"),
        "ill_wash", "wash", listOf("hygiene"), listOf(Stage.YOUNG_ADULT, Stage.CAREGIVER), listOf("urban"), 1, null, "CATALOGUED",
        listOf("handwashing-basics"), "",
    )
    /**
     * Wraps matches with empty saved keys, user regions and published ids unless a case supplies
     * them.
     */
    private fun match(filter: TopicFilter, saved: Set<String> = emptySet(), regions: List<String> = emptyList(), published: Set<String> = emptySet()) =
        filter.matches(topic, saved, regions, published)

    @Test
    fun emptyFilterKeepsEverythingAndIsInactive() {
        assertTrue(match(TopicFilter()))
        assertFalse(TopicFilter().active)
        // Setting saved alone is enough to make the filter active.
        assertTrue(TopicFilter(saved = true).active)
    }

    @Test
    fun eachSetFieldConstrains() {
        assertTrue(match(TopicFilter(category = "WASH")))
        assertFalse(match(TopicFilter(category = "SAFETY")))
        assertTrue(match(TopicFilter(stage = "CAREGIVER")))
        assertFalse(match(TopicFilter(stage = "PREGNANCY")))
        assertTrue(match(TopicFilter(regional = true), regions = listOf("urban")))
        assertFalse(match(TopicFilter(regional = true), regions = listOf("coastal")))
        // A topic with no region tags passes the regional filter even when the user has no
        // regions.
        assertTrue(TopicFilter(regional = true).matches(topic.copy(regionTags = emptyList()), emptySet(), emptyList(), emptySet()))
        assertTrue(match(TopicFilter(saved = true), saved = setOf("topic:handwashing")))
        // Saved keys carry a topic: prefix; the bare id does not count.
        assertFalse(match(TopicFilter(saved = true), saved = setOf("handwashing")))
        assertTrue(match(TopicFilter(available = true), published = setOf("handwashing")))
        // available needs handwashing among the published ids; an empty set fails it.
        assertFalse(match(TopicFilter(available = true)))
    }

    @Test
    fun queryIsTrimmedCaseInsensitiveAndSearchesBothLanguages() {
        // Blanks around the query are dropped and case is ignored.
        assertTrue(match(TopicFilter(query = " WASH ")))
        assertTrue(match(TopicFilter(query = "সাবান")))
        assertTrue(match(TopicFilter(query = "soap")))
        assertFalse(match(TopicFilter(query = "vaccine")))
    }
}
