/*
 * Loads the bundled JSON assets into model lists once, during construction, and records problems
 * as strings in errors. Lessons are checked as a whole by SafetyRules, then filtered by publish
 * date and by whether their media assets exist. The other files are parsed directly, with services
 * also filtered. The surviving lessons feed TopicCatalogue, whose errors are merged last, so
 * errors is complete only after construction.
 */
package org.example.bww.dev.core.data

import android.content.Context
import java.time.LocalDate
import java.time.ZoneOffset
import org.example.bww.dev.core.model.Area
import org.example.bww.dev.core.model.Lesson
import org.example.bww.dev.core.model.Notice
import org.example.bww.dev.core.model.Publication
import org.example.bww.dev.core.model.RegionContext
import org.example.bww.dev.core.model.SafetyRules
import org.example.bww.dev.core.model.Service
import org.example.bww.dev.core.model.Source
import org.example.bww.dev.core.model.Stage
import org.example.bww.dev.core.model.TextPair
import org.example.bww.dev.core.model.Topic
import org.example.bww.dev.core.model.Track
import org.json.JSONArray
import org.json.JSONObject

class Catalogue(private val context: Context) {
    /**
     * Declared first because the lessons initialiser and the init block write to it while
     * construction is still running.
     */
    val errors = mutableListOf<String>()

    val lessons: List<Lesson> = try {
        val published = readLessons("published_lessons.json")
        val reviews = emptyList<Lesson>()
        val combined = published + reviews
        // Any error found here empties the whole lesson list rather than dropping single lessons.
        val catalogueErrors = SafetyRules.catalogueErrors(combined)
        errors += catalogueErrors
        // Publishability is judged against today's UTC date, so the result can change from day to
        // day with the same asset.
        if (catalogueErrors.isNotEmpty()) emptyList() else {
            // Keep only lessons whose illustration and audio assets are present.
            combined.filter { SafetyRules.publishable(it, LocalDate.now(ZoneOffset.UTC)) }.filter { lesson ->
                val illustrationId = context.resources.getIdentifier(lesson.illustration, "drawable", context.packageName)
                // Null audio paths are dropped first, so a lesson without audio passes. Each given
                // path must pass safeAssetPath and open from assets, and the stream is closed at
                // once because opening it only proves it exists.
                val audioReady = listOfNotNull(lesson.audioBn, lesson.audioEn).all { path -> SafetyRules.safeAssetPath(path) && runCatching { context.assets.open(path).close() }.isSuccess }
                // getIdentifier returns 0 when no drawable has that name, which fails the lesson.
                val mediaReady = illustrationId != 0 && audioReady
                if (!mediaReady) errors += "${lesson.id}: missing media"
                mediaReady
            }
        }
    } catch (e: Throwable) { errors += "Invalid catalogue"; emptyList() }

    /**
     * Unlike lessons, these parses are not wrapped in try, so a malformed file or missing key
     * throws out of the constructor.
     */
    val divisions = array("divisions.json").items { pair(it) }
    val areas = array("areas.json").items { Area(it.getString("id"), pair(it, "division"), pair(it, "district"), pair(it, "upazila"), strings(it, "contexts"), it.getString("source_url"), it.getString("verified_at")) }
    val regions = array("contexts.json").items { RegionContext(it.getString("id"), pair(it, "title"), pair(it, "description")) }
    /**
     * Services with an unsafe phone number or source URL are dropped without adding to errors.
     */
    val services = array("services.json").items { Service(it.getString("id"), pair(it, "name"), it.getString("category"), nullable(it, "area_id"), it.getString("number"), pair(it, "capabilities"), source(it.getJSONObject("source")), it.getString("verified_at"), pair(it, "access"), pair(it, "fees"), it.getBoolean("emergency")) }.filter { SafetyRules.safePhone(it.number) && SafetyRules.safeSource(it.source.url) }
    /**
     * A notice without version gets 1, and an unknown status name makes Publication.valueOf throw.
     */
    val notices = array("notices.json").items { Notice(it.getString("id"), pair(it, "title"), pair(it, "body"), nullable(it, "area_id"), source(it.getJSONObject("source")), it.getString("published_at"), it.getString("expires_at"), nullable(it, "reviewer"), Publication.valueOf(it.getString("status")), nullable(it, "correction_of"), it.optInt("version", 1)) }
    /**
     * Built after lessons, so it sees only the filtered list.
     */
    val topicCatalogue = TopicCatalogue(context, lessons)
    val topics: List<Topic> get() = topicCatalogue.topics

    init { errors += topicCatalogue.errors }

    private fun array(file: String) = JSONArray(context.assets.open(file).bufferedReader().use { it.readText() })
    // An empty key reads the pair from the object itself.
    private fun pair(j: JSONObject, key: String = "") = (if (key.isEmpty()) j else j.getJSONObject(key)).let { TextPair(it.getString("bn"), it.getString("en")) }
    private fun strings(j: JSONObject, key: String): List<String> = j.getJSONArray(key).let { a -> List(a.length(), a::getString) }
    /**
     * Yields null both for a missing key and for an explicit JSON null.
     */
    private fun nullable(j: JSONObject, key: String) = if (j.isNull(key) || !j.has(key)) null else j.getString(key)
    private fun source(j: JSONObject) = Source(j.getString("title"), j.getString("url"), j.getString("checked_at"), pair(j, "limitation"))
    /**
     * Unknown track, stage or status names make valueOf throw, which the lessons initialiser turns
     * into the single "Invalid catalogue" error.
     */
    private fun readLessons(file: String): List<Lesson> = array(file).items { Lesson(it.getString("id"), it.getString("slug"), it.getInt("version"), Track.valueOf(it.getString("track")), it.getString("domain"), strings(it, "stages").map(Stage::valueOf), strings(it, "region_tags"), pair(it, "title"), pair(it, "body"), it.getJSONArray("checklist").items { item -> pair(item) }, it.getString("illustration"), pair(it, "alt"), nullable(it, "audio_bn"), nullable(it, "audio_en"), it.getBoolean("audio_reviewed"), it.getJSONArray("sources").items { item -> source(item) }, it.getString("owner"), nullable(it, "reviewer"), nullable(it, "reviewed_at"), nullable(it, "next_review_at"), Publication.valueOf(it.getString("status")), it.getBoolean("clinical"), it.getBoolean("demo"), it.getBoolean("withdrawn"), it.getBoolean("expired")) }
    /**
     * Every element must be a JSON object, because getJSONObject throws on anything else.
     */
    private fun <T> JSONArray.items(map: (JSONObject) -> T): List<T> = List(length()) { map(getJSONObject(it)) }
}
