/*
 * Immutable location record joining three administrative levels with contexts and source details.
 */
package org.example.bww.dev.core.model

data class Area(
    val id: String,
    val division: TextPair,
    val district: TextPair,
    val upazila: TextPair,
    val contexts: List<String>,
    val sourceUrl: String,
    val verifiedAt: String,
)
