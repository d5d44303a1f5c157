/*
 * Records where a service's details came from, when they were checked, and bilingual limitation
 * text.
 */
package org.example.bww.dev.core.model

data class Source(
    val title: String,
    val url: String,
    val checkedAt: String,
    val limitation: TextPair
)
