/*
 * Checks the measurement helpers. They parse numbers typed with Bengali or Arabic-Indic digits and
 * decimal commas, and convert between centimetres and inches at 2.54. They also pick a bra size or
 * an underwear size from charts, returning an explanation code for each way a lookup can succeed
 * or fail.
 */
package org.example.bww.dev.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FitGuideTest {
    @Test
    fun numbersAcceptBengaliDigitsAndDecimalCommas() {
        // Surrounding spaces are ignored, non-Latin digits are read, and the comma is taken as a
        // decimal point; letters and Infinity give null instead of a number.
        assertEquals(72.5, FitGuide.parseNumber(" ৭২,৫ ")!!, 1e-9)
        assertEquals(30.0, FitGuide.parseNumber("٣٠")!!, 1e-9)
        assertNull(FitGuide.parseNumber("abc"))
        assertNull(FitGuide.parseNumber("Infinity"))
        assertEquals(25.4, FitGuide.cm(10.0, FitGuide.Unit.IN), 1e-9)
        assertEquals(10.0, FitGuide.inches(25.4, FitGuide.Unit.CM), 1e-9)
    }

    @Test
    fun braSizeNeedsOneBustRowAndAChartedBand() {
        assertEquals(FitGuide.FitResult("12D", true, "CHART_EXAMPLE"), FitGuide.ckBra(72.0, 94.5, FitGuide.Unit.CM))
        // The same measurements given in inches produce the same label, so the lookup does not
        // depend on the unit of input.
        assertEquals("12D", FitGuide.ckBra(72.0 / 2.54, 94.5 / 2.54, FitGuide.Unit.IN).label)
        // A 90 cm bust gives no single row, a 75 cm band lies outside the chart, and band 84 is
        // not charted. A bust smaller than the band, or a 25 cm band, is invalid input.
        assertEquals("NO_UNAMBIGUOUS_MATCH", FitGuide.ckBra(72.0, 90.0, FitGuide.Unit.CM).explanation)
        assertEquals("OUTSIDE_CHART", FitGuide.ckBra(75.0, 94.0, FitGuide.Unit.CM).explanation)
        assertEquals("NOT_IN_CHART", FitGuide.ckBra(84.0, 84.0 + 0.5, FitGuide.Unit.CM).explanation)
        assertEquals("INVALID_INPUT", FitGuide.ckBra(90.0, 88.0, FitGuide.Unit.CM).explanation)
        assertEquals("INVALID_INPUT", FitGuide.ckBra(25.0, 94.0, FitGuide.Unit.CM).explanation)
    }

    @Test
    fun underwearSizeComesFromHipThenWaist() {
        // The hip picks the size. When the waist points to another size, the hip's label is kept
        // but marked as not a clean match.
        assertEquals(FitGuide.FitResult("S", true, "CHART_MATCH"), FitGuide.nikeUnderwear(27.0, 37.0, FitGuide.Unit.IN))
        assertEquals(FitGuide.FitResult("XS", false, "HIP_SELECTED_WAIST_DIFFERS"), FitGuide.nikeUnderwear(27.0, 34.0, FitGuide.Unit.IN))
        assertEquals("S", FitGuide.nikeUnderwear(27.0 * 2.54, 37.0 * 2.54, FitGuide.Unit.CM).label)
        assertEquals("OUTSIDE_CHART", FitGuide.nikeUnderwear(27.0, 55.0, FitGuide.Unit.IN).explanation)
        assertEquals("INVALID_INPUT", FitGuide.nikeUnderwear(5.0, 37.0, FitGuide.Unit.IN).explanation)
    }
}
