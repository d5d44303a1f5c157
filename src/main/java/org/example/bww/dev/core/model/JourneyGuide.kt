/*
 * Holds one journey's Bn and En text plus its topics; title and description return the Bn text
 * when bn is true.
 */
package org.example.bww.dev.core.model

data class JourneyGuide(
    val key: JourneyKey,
    val titleBn: String,
    val titleEn: String,
    val descriptionBn: String,
    val descriptionEn: String,
    val topics: List<String>,
) {
    fun title(bn: Boolean) = if (bn) titleBn else titleEn
    fun description(bn: Boolean) = if (bn) descriptionBn else descriptionEn
}
