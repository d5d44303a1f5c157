/*
 * Maps body measurements to a size label from two fixed in-memory charts and returns a FitResult
 * whose explanation is a status code, not display text. parseNumber turns typed text into a
 * Double, cm and inches convert between units, and valid bounds-checks the centimetre value before
 * any lookup. nikeUnderwear compares in inches, while ckBra compares in centimetres, taking a
 * column from the underbust band and a row from the bust.
 */
package org.example.bww.dev.core.model

import kotlin.math.abs

/** Deterministic on-device size chart lookups. */
object FitGuide {
  enum class Unit { CM, IN }

  /** Accepts Bengali and Arabic-Indic digits and a comma as decimal separator; non-finite values give null. */
  fun parseNumber(raw: String): Double? =
    raw
      .trim()
      .map { character ->
        when (character.code) {
          in 0x09E6..0x09EF -> (character.code - 0x09E6 + '0'.code).toChar()
          in 0x0660..0x0669 -> (character.code - 0x0660 + '0'.code).toChar()
          else -> character
        }
      }
      .joinToString(separator = "")
      .replace(',', '.')
      .toDoubleOrNull()
      ?.takeIf { it.isFinite() }

  fun cm(number: Double, unit: Unit): Double =
    if (unit == Unit.CM) number else number * 2.54

  /**
   * Both bounds are exclusive, so exactly 25.0 or 260.0 cm is rejected, and null fails.
   */
  fun valid(cm: Double?): Boolean = cm != null && cm.isFinite() && cm > 25.0 && cm < 260.0

  data class FitResult(
    val label: String?,
    val compatible: Boolean,
    val explanation: String,
  )

  private data class UnderwearRow(
    val label: String,
    val waistLo: Double,
    val waistHi: Double,
    val hipLo: Double,
    val hipHi: Double,
  )

  /** Nike women's underwear chart; hip selects the rows, waist picks among them. */
  fun nikeUnderwear(waist: Double, hip: Double, unit: Unit): FitResult {
    val waistIn = inches(waist, unit)
    val hipIn = inches(hip, unit)
    if (!valid(cm(waist, unit)) || !valid(cm(hip, unit))) return FitResult(null, false, "INVALID_INPUT")
    /**
     * Adjacent rows share boundary values, so a hip of 35.5 in matches both XS and S.
     */
    val matches = nikeWomen.filter { row -> hipIn in row.hipLo..row.hipHi }
    if (matches.isEmpty()) {
      return FitResult(null, false, "OUTSIDE_CHART")
    }
    /**
     * The first hip match whose waist range also fits wins; otherwise the smallest hip match is
     * kept. Example: hip 34 in with waist 27 in matches only XS, so XS is returned with compatible
     * false and HIP_SELECTED_WAIST_DIFFERS.
     */
    val best =
      matches.firstOrNull { row -> waistIn in row.waistLo..row.waistHi }
        ?: matches.first()
    val waistFits = waistIn in best.waistLo..best.waistHi
    return FitResult(
      best.label,
      waistFits,
      if (waistFits) "CHART_MATCH" else "HIP_SELECTED_WAIST_DIFFERS",
    )
  }

  fun inches(number: Double, unit: Unit): Double =
    if (unit == Unit.IN) number else number / 2.54

  fun ckBra(underbust: Double, bust: Double, unit: Unit): FitResult {
    val underbustCm = cm(underbust, unit)
    val bustCm = cm(bust, unit)
    // A bust that is not larger than the underbust counts as invalid.
    if (!valid(underbustCm) || !valid(bustCm) || bustCm <= underbustCm) return FitResult(null, false, "INVALID_INPUT")
    // The bands leave gaps, so an underbust of 75 cm returns OUTSIDE_CHART.
    val column =
      when (underbustCm) {
        in 68.5..69.5 -> 0
        in 71.0..74.0 -> 1
        in 76.0..79.0 -> 2
        in 81.0..86.0 -> 3
        else -> return FitResult(null, false, "OUTSIDE_CHART")
      }
    // The rows are 2 to 3 cm apart, so the 1 cm tolerance can hit two of them: 90 cm matches 89
    // and 91 and returns NO_UNAMBIGUOUS_MATCH.
    val matchingRows = ckBustRows.filter { row -> abs(row.bust - bustCm) <= 1.0 }
    if (matchingRows.size != 1) return FitResult(null, false, "NO_UNAMBIGUOUS_MATCH")
    // A null cell means that bust and band have no size; an underbust of 72 with a bust of 94.5
    // gives 12D.
    val size =
      matchingRows.single().sizes[column]
        ?: return FitResult(null, false, "NOT_IN_CHART")
    return FitResult(size, true, "CHART_EXAMPLE")
  }

  private data class BraRow(
    val bust: Double,
    val sizes: List<String?>,
  )

  /**
   * The values are waist low, waist high, hip low and hip high in inches, ordered smallest first.
   */
  private val nikeWomen =
    listOf(
      UnderwearRow("XXS", 21.25, 23.50, 30.50, 33.00),
      UnderwearRow("XS", 23.50, 26.00, 33.00, 35.50),
      UnderwearRow("S", 26.00, 29.00, 35.50, 38.50),
      UnderwearRow("M", 29.00, 31.50, 38.50, 41.00),
      UnderwearRow("L", 31.50, 34.50, 41.00, 44.00),
      UnderwearRow("XL", 34.50, 38.50, 44.00, 47.00),
      UnderwearRow("XXL", 38.50, 42.50, 47.00, 50.00),
    )

  // CK bust rows; each column is one underbust band used by ckBra.
  private val ckBustRows =
    listOf(
      BraRow(84.0, listOf("10A", null, null, null)),
      BraRow(86.0, listOf("10B", "12A", null, null)),
      BraRow(89.0, listOf("10C", "12B", "14A", null)),
      BraRow(91.0, listOf("10D", "12C", "14B", "16A")),
      BraRow(94.0, listOf("10DD", "12D", "14C", "16B")),
      BraRow(97.0, listOf("10E", "12DD", "14D", "16C")),
      BraRow(99.0, listOf("10F", "12E", "14DD", "16D")),
      BraRow(102.0, listOf(null, "12F", "14E", "16DD")),
      BraRow(104.0, listOf(null, null, "14F", "16E")),
      BraRow(107.0, listOf(null, null, null, "16F")),
    )
}
