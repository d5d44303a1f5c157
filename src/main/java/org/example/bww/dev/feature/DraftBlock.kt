package org.example.bww.dev.feature

/**
 * One parsed content block. [rows] holds nested blocks in a
 * [row][col][blocks] shape.
 */
data class DraftBlock(
    val id: String,
    val type: String,
    val locale: String,
    val group: String,
    val role: String,
    val beat: Int?,
    val text: String,
    val inlines: List<DraftInline>,
    val rows: List<List<List<DraftBlock>>>,
)
