package org.example.bww.dev.core.model

/**
 * Library topic (a subject, not a lesson).
 */
data class Topic(
    val topicId: String,
    val slug: String,
    val version: Int,
    val categoryId: Track,
    val title: TextPair,
    val shortDescription: TextPair,
    val illustrativeAssetKey: String,
    val categoryColorKey: String,
    val domains: List<String>,
    val applicableStages: List<Stage>,
    val regionTags: List<String>,
    val sortOrder: Int,
    /** Optional parent topic; null for a top-level topic. */
    val parentTopicId: String?,
    val editorialStatus: String,
    val availableLessonIds: List<String>,
    val editorialNotes: String,
) {
    /** Key of this topic in the saved bookmark set. */
    val bookmarkKey: String get() = "topic:$topicId"
}
