/*
 * Holds one administrative area record and does case-insensitive substring search over its
 * Bengali, English and alias labels.
 */
package org.example.bww.dev.core.data

/**
 * An administrative area entry with Bengali and English labels, search aliases and
 * a `directoryLabel` naming the directory it belongs to.
 */
data class AdministrativeArea(
    val id: String,
    val parent: String,
    val level: String,
    val bn: String,
    val en: String,
    val aliases: List<String>,
    val source: String,
    val legacyId: String,
    val directoryLabel: String,
) {
    fun label(bengali: Boolean): String = if (bengali) bn else en
    /**
     * Trims the query but not the labels, so a query that trims to blank matches every area.
     */
    fun matches(query: String): Boolean =
        (listOf(bn, en) + aliases).any { it.contains(query.trim(), ignoreCase = true) }
}
