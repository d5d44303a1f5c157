/*
 * Reads development-only lesson drafts from the app's assets under "docxfirst/" and turns their
 * JSON into DraftLesson objects. entries parses catalogue.json and maps each lesson to its topic
 * id and a checked relative path. load reads the catalogue again on every call, opens the matching
 * lesson file, checks it against the same draft markers, and then builds its images, blocks and
 * sources. Blocks are parsed recursively, so table cells inherit locale, section group and role
 * from the block that holds them. Any failed check throws instead of returning partial data.
 */
package org.example.bww.dev.feature

import android.content.res.AssetManager
import org.json.JSONObject

class DocxFirstRepository(private val assets: AssetManager) {
    /**
     * Every lesson must be tagged DEBUG_ONLY and UNREVIEWED_DRAFT, and topic ids must be unique,
     * so one bad entry makes the whole catalogue fail with IllegalArgumentException.
     */
    fun entries(): List<DraftEntry> = json("catalogue.json").run {
        require(getInt("schemaVersion") == 1 && getBoolean("developmentOnly"))
        getJSONArray("lessons").objects().map {
            require(it.getString("publicationVisibility") == "DEBUG_ONLY" &&
                it.getString("reviewStatus") == "UNREVIEWED_DRAFT")
            DraftEntry(it.getString("topicId"), safePath(it.getString("assetPath")))
        }.also { require(it.map(DraftEntry::topicId).distinct().size == it.size) }
    }

    /**
     * Returns null only when no catalogue entry matches the topic id; a missing or invalid lesson
     * file throws instead.
     */
    fun load(topicId: String): DraftLesson? {
        val entry = entries().singleOrNull { it.topicId == topicId } ?: return null
        val o = json(entry.path)
        // The file's own topicId must equal the requested one, so a catalogue entry that points at
        // another lesson's file is rejected.
        require(o.getInt("schemaVersion") == 1 && o.getString("topicId") == topicId)
        require(o.getString("publicationVisibility") == "DEBUG_ONLY" &&
            o.getString("reviewStatus") == "UNREVIEWED_DRAFT")
        val title = o.getJSONObject("title")
        val images = buildList {
            o.getJSONArray("images").objects().forEach { image ->
                val alt = image.getJSONObject("alt")
                add(DraftImage(
                    image.getString("assetId"),
                    safePath(image.getString("assetPath")),
                    image.getInt("width"), image.getInt("height"),
                    alt.getString("bn"), alt.getString("en"),
                    image.getString("sourceAnchor"), image.getString("kind")
                ))
            }
        }
        // Duplicate asset ids are rejected because associateBy below would keep only the last
        // image for a repeated id.
        require(images.map(DraftImage::id).distinct().size == images.size)
        images.forEach {
            // Each image needs positive width and height and non-blank Bengali and English alt
            // text.
            require(it.width > 0 && it.height > 0 && it.altBn.isNotBlank() && it.altEn.isNotBlank())
        }
        val blocks = o.getJSONObject("document").getJSONArray("blocks").objects().map { it.block() }
        val imageIds = images.associateBy(DraftImage::id)
        return DraftLesson(
            topicId, title.getString("bn"), title.getString("en"),
            blocks, imageIds, o.getJSONArray("reviewFlags").strings(),
            o.getJSONObject("sourceDocx").getString("filename"),
            o.getJSONObject("sourceDocx").getString("sha256"), o.getInt("sourceStep"),
            o.getJSONObject("sourceBatch").getString("directory"),
            o.getJSONObject("sourceBatch").getString("qualityReport"),
            o.getJSONObject("evidence").getJSONObject("sources").run {
                // Sources are keyed by name in a JSON object; entries that repeat a url are
                // dropped, and the first one in key iteration order is kept.
                keys().asSequence().map { k ->
                    getJSONObject(k).let { DraftSource(it.getString("title"), it.getString("url")) }
                }.distinctBy(DraftSource::url).toList()
            }
        )
    }

    /**
     * A missing locale, sectionGroup or sectionRole falls back to the parent's value, and
     * top-level blocks default to empty strings. For example, a table with locale "bn" passes "bn"
     * to a cell block that has no locale of its own.
     */
    private fun JSONObject.block(parentLocale: String = "", parentGroup: String = "", parentRole: String = ""): DraftBlock {
        val locale = optString("locale", parentLocale)
        val group = optString("sectionGroup", parentGroup)
        val role = optString("sectionRole", parentRole)
        val blockType = getString("type")
        require(blockType in setOf("paragraph", "heading", "listItem", "checklistItem", "imageCaption", "table"))
        return DraftBlock(
            id = getString("id"),
            type = blockType,
            locale = locale,
            group = group,
            role = role,
            beat = if (has("beatNumber")) getInt("beatNumber") else null,
            text = optString("text"),
            inlines = optJSONArray("inlines")?.objects()?.map {
                // A page break becomes an empty string and any other break becomes a newline; an
                // unknown inline type throws IllegalStateException.
                when (it.getString("type")) {
                    "text" -> DraftInline(
                        it.getString("text"), null,
                        it.optBoolean("bold"), it.optBoolean("italic"), it.optBoolean("underline"),
                        it.optString("verticalAlign"), url = it.optString("url")
                    )
                    "tab" -> DraftInline("\t")
                    "break" -> DraftInline(if (it.optString("kind") == "page") "" else "\n")
                    "image" -> DraftInline(imageId = it.getString("imageAssetId"))
                    else -> error("Unsupported inline type")
                }
            } ?: emptyList(),
            rows = optJSONArray("rows")?.let { rows -> (0 until rows.length()).map { r ->
                rows.getJSONArray(r).let { row -> (0 until row.length()).map { c ->
                    row.getJSONArray(c).objects().map {
                        // Each table cell is a list of blocks, parsed with this block's resolved
                        // locale, group and role as their defaults.
                        it.block(locale, group, role)
                    }
                } }
            } } ?: emptyList()
        )
    }

    /**
     * Paths are resolved under the docxfirst asset folder, and use closes the reader even when
     * parsing throws.
     */
    private fun json(path: String): JSONObject =
        assets.open("$ROOT$path").bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }

    // Only relative asset paths without backslashes or empty, "." or ".." segments are accepted.
    private fun safePath(path: String): String = path.also {
        // For example, "lessons/a.json" passes, while "/a.json", "a//b.json", "a/./b" and "a/../b"
        // throw IllegalArgumentException.
        require(it.isNotBlank() && !it.startsWith('/') && "\\" !in it && it.split('/').all { part ->
            part.isNotBlank() && part != ".." && part != "."
        })
    }

    companion object {
        /**
         * This is the same asset folder prefix that json prepends to every path.
         */
        const val ROOT = "docxfirst/"
    }
}
