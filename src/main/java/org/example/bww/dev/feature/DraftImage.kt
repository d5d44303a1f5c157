package org.example.bww.dev.feature

/**
 * One illustration attached to a drafted topic, with its size and alt texts.
 */
data class DraftImage(
    val id: String,
    val path: String,
    val width: Int,
    val height: Int,
    val altBn: String,
    val altEn: String,
    val anchor: String,
    val kind: String,
) {
    /** Bangla alt when [bn], else English. */
    fun alt(bn: Boolean): String = if (bn) altBn else altEn
}
