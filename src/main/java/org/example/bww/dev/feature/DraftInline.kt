package org.example.bww.dev.feature

/**
 * One text or image span inside a block, with its formatting and optional link.
 */
data class DraftInline(
    val text: String? = null,
    val imageId: String? = null,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val verticalAlign: String = "",
    val url: String = "",
)
