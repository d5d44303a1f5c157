/*
 * Marks whether a card needs clinical review; cards default to NON_CLINICAL.
 */
package org.example.bww.dev.core.model

enum class GuidanceReview {
  NON_CLINICAL,
  REQUIRES_CLINICAL_REVIEW,
}
