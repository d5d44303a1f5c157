package org.example.bww.dev.feature

/**
 * The parsed dev-draft mapping: the set of drafted topic ids, whether
 * reading it [failed], and whether it is [ready].
 */
internal data class DraftIndex(
    val ids: Set<String> = emptySet(),
    val failed: Boolean = false,
    val ready: Boolean = false,
)
