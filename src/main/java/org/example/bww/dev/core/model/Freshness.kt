/*
 * A fixed set of freshness states, with no behaviour attached here.
 */
package org.example.bww.dev.core.model

enum class Freshness {
  VERIFIED,
  RECHECK,
  STALE,
  INVALID,
}
