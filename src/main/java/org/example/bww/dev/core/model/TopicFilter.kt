/*
 * Decides whether one topic passes every set filter, checking cheap field tests first and the text
 * query last; any failing check rejects the topic.
 */
package org.example.bww.dev.core.model

/**
 * Topic discovery filters.
 * Blank/false fields don't constrain, so `TopicFilter()` keeps all. [available] keeps topics whose id
 * is in the `published` set passed to [matches]. Empty means "all".
 */
data class TopicFilter(
    val query: String = "",
    val category: String = "", // Track.name, blank = all
    val stage: String = "",    // Stage.name, blank = all
    val regional: Boolean = false,
    val saved: Boolean = false,
    val available: Boolean = false,
) {
    /**
     * True if any filter is set, which matches exactly when matches can reject something.
     */
    val active: Boolean
        get() = query.isNotBlank() || category.isNotBlank() || stage.isNotBlank() || regional || saved || available

    fun matches(t: Topic, savedIds: Set<String>, regions: List<String>, published: Set<String>): Boolean {
        if (category.isNotBlank() && t.categoryId.name != category) return false
        if (stage.isNotBlank() && t.applicableStages.none { it.name == stage }) return false
        // Topics with no region tags still pass; tagged ones need at least one tag in regions.
        if (regional && t.regionTags.isNotEmpty() && t.regionTags.none { it in regions }) return false
        // savedIds must hold bookmark keys such as "topic:abc", not bare topic ids.
        if (saved && t.bookmarkKey !in savedIds) return false
        if (available && t.topicId !in published) return false
        if (query.isNotBlank()) {
            // Trimmed so " wash " still finds "Handwashing" in any of the four texts, ignoring
            // case.
            val q = query.trim()
            val h = listOf(t.title.bn, t.title.en, t.shortDescription.bn, t.shortDescription.en)
            if (h.none { it.contains(q, ignoreCase = true) }) return false
        }
        return true
    }
}
