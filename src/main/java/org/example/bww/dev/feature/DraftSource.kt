/*
 * Pairs a source title with its URL for a draft lesson.
 */
package org.example.bww.dev.feature

data class DraftSource(
    val title: String,
    val url: String,
)
