/*
 * Holds one guidance card with Bengali and English text. The bn flag picks the language, and route
 * points to the card's topic or, when there is none, to profile.
 */
package org.example.bww.dev.core.model

data class GuidanceCard(
  val id: String,
  val titleBn: String,
  val titleEn: String,
  val reasonBn: String,
  val reasonEn: String,
  val topicId: String?,
  val priority: Int,
  val triggers: Set<String>,
  val review: GuidanceReview = GuidanceReview.NON_CLINICAL,
) {
  fun title(bn: Boolean): String = if (bn) titleBn else titleEn

  fun reason(bn: Boolean): String = if (bn) reasonBn else reasonEn

  val route: String
    get() = topicId?.let { "topic/$it" } ?: "profile"
}
