/*
 * Reads topic metadata and topic-to-lesson links from two JSON assets when constructed, checks
 * them, and exposes the results. Topics are loaded first because every link is checked against
 * them. Each load is wrapped on its own: any failure leaves that list empty and adds one message
 * to errors. With no topics, any link at all fails its topic check, so a topic failure also
 * empties mappings. linked then filters a lesson list that the caller passes in, using the stored
 * links.
 */
package org.example.bww.dev.core.data

import android.content.Context
import org.example.bww.dev.core.model.Lesson
import org.example.bww.dev.core.model.Stage
import org.example.bww.dev.core.model.TextPair
import org.example.bww.dev.core.model.Topic
import org.example.bww.dev.core.model.TopicLesson
import org.example.bww.dev.core.model.Track
import org.json.JSONObject

class TopicCatalogue(private val context: Context, lessons: List<Lesson>) {
    private val mutableErrors = mutableListOf<String>()
    val errors: List<String> get() = mutableErrors
    val topics: List<Topic>
    val mappings: List<TopicLesson>
    init {
        // runCatching catches any exception from this block, such as a missing asset, a
        // JSONException, a bad Track or Stage name, or a failed require, so one bad entry discards
        // every topic.
        topics = runCatching {
            val root = read("topics.json")
            require(root.getInt("schemaVersion") == 1)
            val array = root.getJSONArray("topics")
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                Topic(
                    topicId = item.getString("topicId"), slug = item.getString("slug"),
                    version = item.getInt("version"),
                    categoryId = Track.valueOf(item.getString("categoryId")),
                    title = TextPair(item.getString("bnTitle"), item.getString("enTitle")),
                    shortDescription = TextPair(item.getString("bnShortDescription"), item.getString("enShortDescription")),
                    illustrativeAssetKey = item.getString("illustrativeAssetKey"),
                    categoryColorKey = item.getString("categoryColorKey"),
                    domains = strings(item, "domains"),
                    applicableStages = strings(item, "applicableStages").map(Stage::valueOf),
                    regionTags = strings(item, "regionTags"), sortOrder = item.getInt("sortOrder"),
                    parentTopicId = if (item.isNull("parentTopicId")) null else item.getString("parentTopicId"),
                    editorialStatus = item.getString("editorialStatus"),
                    availableLessonIds = strings(item, "availableLessonIds"),
                    editorialNotes = item.getString("editorialNotes")
                )
            }.also {
                require(it.map(Topic::topicId).distinct().size == it.size)
                require(it.map(Topic::slug).distinct().size == it.size)
                // The set of tracks used must equal Track.entries exactly, so each track needs at
                // least one topic.
                require(it.map(Topic::categoryId).toSet() == Track.entries.toSet())
                it.forEach { topic ->
                    require(
                        topic.topicId.matches(Regex("[a-z0-9-]+")) && topic.version > 0 &&
                            topic.parentTopicId == null && topic.title.bn.isNotBlank() &&
                            topic.title.en.isNotBlank() && topic.shortDescription.bn.isNotBlank() &&
                            topic.shortDescription.en.isNotBlank() &&
                            topic.editorialStatus in setOf("CATALOGUED", "PROPOSED") &&
                            context.resources.getIdentifier(topic.illustrativeAssetKey, "drawable", context.packageName) != 0
                    )
                }
            }.sortedWith(compareBy(Topic::categoryId, Topic::sortOrder))
        }.getOrElse {
            mutableErrors += "Invalid topic metadata"
            emptyList()
        }
        mappings = runCatching {
            val root = read("topic_lessons.json")
            require(root.getInt("schemaVersion") == 1)
            val array = root.getJSONArray("mappings")
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                val visibility = item.getString("visibility")
                require(visibility in setOf("DEBUG_ONLY", "PUBLISHED"))
                TopicLesson(
                    topicId = item.getString("topicId"),
                    lessonId = item.getString("lessonId"),
                    debugOnly = visibility == "DEBUG_ONLY"
                )
            }.also {
                // A topic/lesson pair may appear only once, even with a different visibility.
                require(it.map { item -> item.topicId to item.lessonId }.distinct().size == it.size)
                it.forEach { item ->
                    require(topics.any { topic -> topic.topicId == item.topicId })
                    // Published links must name a non-demo lesson from the constructor's list,
                    // while debug-only links may name any lesson id.
                    if (!item.debugOnly) require(lessons.any { lesson -> lesson.id == item.lessonId && !lesson.demo })
                }
                // Each topic's availableLessonIds must equal, as a set, the lessons published for
                // it. For example, a topic listing [a, b] with only a published fails the whole
                // mapping load.
                topics.forEach { topic ->
                    require(
                        topic.availableLessonIds.toSet() == it.filter { item ->
                            item.topicId == topic.topicId && !item.debugOnly
                        }.map(TopicLesson::lessonId).toSet()
                    )
                }
            }
        }.getOrElse {
            mutableErrors += "Invalid topic lesson links"
            emptyList()
        }
    }
    /**
     * use closes the reader once the whole asset text has been read.
     */
    private fun read(name: String) = JSONObject(context.assets.open(name).bufferedReader().use { it.readText() })
    private fun strings(item: JSONObject, name: String): List<String> {
        val array = item.getJSONArray(name)
        return (0 until array.length()).map { array.getString(it) }
    }
    /**
     * Keeps the order of the lessons argument and drops lessons with no link to id, so an unknown
     * id gives an empty list. Debug-only links count only when includeDebug is true.
     */
    fun linked(id: String, lessons: List<Lesson>, includeDebug: Boolean = false): List<Lesson> =
        lessons.filter { lesson -> mappings.any { it.topicId == id && it.lessonId == lesson.id && (includeDebug || !it.debugOnly) } }
}
