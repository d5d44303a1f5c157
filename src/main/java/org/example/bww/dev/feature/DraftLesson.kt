/*
 * Holds a bilingual draft lesson and builds its reading sequence. reading keeps lesson-group
 * blocks of one locale; for English without inline images it adds the cover image and
 * beat-anchored images as synthetic paragraphs from imageBlock.
 */
package org.example.bww.dev.feature

data class DraftLesson(
    val topicId: String,
    val titleBn: String,
    val titleEn: String,
    val blocks: List<DraftBlock>,
    val images: Map<String, DraftImage>,
    val reviewFlags: List<String>,
    val sourceFilename: String,
    val sourceHash: String,
    val sourceStep: Int,
    val sourceVersion: String,
    val qualityReport: String,
    val sources: List<DraftSource>,
) {
    fun reading(bn: Boolean): List<DraftBlock> {
        val locale = if (bn) "bn" else "en"
        val lesson = blocks.filter { it.group == "lesson" && it.locale == locale }
        if (bn) return lesson
        // English blocks that already embed an image are returned unchanged and get no cover or
        // beat images added.
        val hasInlineImage = lesson.any { block -> block.inlines.any { it.imageId != null } }
        if (hasInlineImage) return lesson
        val out = mutableListOf<DraftBlock>()
        images.values.firstOrNull { it.kind == "cover" }?.let { out += imageBlock(it, "en") }
        lesson.forEachIndexed { index, block ->
            out += block
            val beat = block.beat
            // Images anchored to a beat follow the last block of that beat
            if (beat != null && lesson.getOrNull(index + 1)?.beat != beat) {
                // Example: beats 1, 1, 2 put the images anchored "beat 1" after the second block;
                // blocks with a null beat add none.
                images.values.filter { it.anchor == "beat $beat" }.forEach { out += imageBlock(it, "en") }
            }
        }
        return out
    }

    fun title(bn: Boolean): String = if (bn) titleBn else titleEn

    /** The glossary entries, in both languages; they are kept out of the reading sequence. */
    val glossary: List<DraftBlock> get() = blocks.filter { it.group == "glossary" }

    /**
     * Each image becomes a paragraph holding one inline image reference, with no beat, text or
     * rows.
     */
    private fun imageBlock(image: DraftImage, locale: String) =
        DraftBlock(
            id = "${image.id}-$locale",
            type = "paragraph",
            locale = locale,
            group = "lesson",
            role = "image",
            beat = null,
            text = "",
            inlines = listOf(DraftInline(imageId = image.id)),
            rows = emptyList(),
        )
}
