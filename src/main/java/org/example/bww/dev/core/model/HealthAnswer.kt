/*
 * Possible answers to a health question, including an explicit unanswered state.
 */
package org.example.bww.dev.core.model

enum class HealthAnswer {
  UNANSWERED,
  YES,
  NO,
  UNSURE,
  PRIVATE,
}
