/*
 * Renders a measurement screen that turns two body measurements into a size read from one of two
 * FitGuide charts, chosen by the bra flag. Text typed into the two fields lives only in remembered
 * composable state. Each recomposition parses it with FitGuide.parseNumber, converts it to
 * centimetres for FitGuide.valid, and asks the matching chart method for a result only after the
 * compare button has set calculated. Any edit, unit switch or clear resets calculated, so a result
 * card never shows numbers other than those compared. The Bengali flag in the view model's prefs
 * picks every visible string, and FitCard wraps each step in a tinted card.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import org.example.bww.dev.R
import org.example.bww.dev.core.design.BrandTone
import org.example.bww.dev.core.design.MatriShebaButton
import org.example.bww.dev.core.design.brandSurface
import org.example.bww.dev.core.model.FitGuide

/**
 * SoftPink doubles as a key: FitCard compares its color argument against it to pick a brand tone,
 * and never paints it directly.
 */
private val SoftPink = Color(0xFFF9DCE5)
private val SoftLime = Color(0xFFE2F1B8)

private val DeepInk = Color(0xFF273C45)

/**
 * Wraps content in a full-width card with a title and 10 dp spacing between children. Content runs
 * inside the card's Column, so callers can stack children directly.
 */
@Composable
private fun FitCard(label: String, color: Color, content: @Composable ColumnScope.() -> Unit) {
    // Only an exact match with SoftPink gives the pink tone; SoftLime or any other color falls
    // back to lime.
    val tone = if (color == SoftPink) BrandTone.PINK else BrandTone.LIME

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = tone.brandSurface(),
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            content()
        }
    }
}

/**
 * bra selects both the chart method and every label pair; false gives the waist-and-hips underwear
 * guide.
 */
@Composable
fun FitGuideScreen(vm: WellbeingViewModel, bra: Boolean) {
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    val bn = prefs.bengali
    var firstValue by remember { mutableStateOf("") }
    var secondValue by remember { mutableStateOf("") }
    var inchUnit by remember { mutableStateOf(false) }
    // calculated records that the compare button was pressed. Every input change clears it, which
    // hides the result until the next press.
    var calculated by remember { mutableStateOf(false) }
    // The unit only tags the typed numbers; conversion to centimetres happens inside the FitGuide
    // calls.
    val unit = if (inchUnit) FitGuide.Unit.IN else FitGuide.Unit.CM
    val firstMeasure = FitGuide.parseNumber(firstValue)
    val secondMeasure = FitGuide.parseNumber(secondValue)
    // Both texts must parse, and both values must pass FitGuide.valid once converted to
    // centimetres. This one flag gates the compare button and the error hint.
    val ready = firstMeasure != null && secondMeasure != null &&
        FitGuide.valid(FitGuide.cm(firstMeasure, unit)) && FitGuide.valid(FitGuide.cm(secondMeasure, unit))
    // The result is recomputed on every recomposition rather than stored, so it always follows the
    // current fields. The !! calls rest on ready, which already requires both numbers to be
    // non-null.
    val result = if (!ready || !calculated) null else if (bra) {
        FitGuide.ckBra(firstMeasure!!, secondMeasure!!, unit)
    } else {
        FitGuide.nikeUnderwear(firstMeasure!!, secondMeasure!!, unit)
    }
    // The test tag switches with bra, so UI tests can tell which guide is on screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag(if (bra) "screen_bra_guide" else "screen_underwear_guide"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            if (bra) {
                if (bn) "ব্রা মাপের সহায়িকা" else "Bra fitting guide"
            } else {
                if (bn) "অন্তর্বাসের মাপ" else "Underwear size guide"
            },
            style = MaterialTheme.typography.titleLarge,
        )
        BrandIntro(
            if (bn) "নিজের মাপ, নিজের স্বাচ্ছন্দ্য" else "Your measurements, your comfort",
            imageRes = R.drawable.ms_scene_personal_care,
        )
        Text(
            if (bn) {
                "মাপ শুধু এই পর্দায় থাকে। অ্যাপ ছবি, নাম বা শরীরের মাপ সংরক্ষণ করে না।"
            } else {
                "Measurements stay on this screen only. No photos or body measurements are stored."
            },
            style = MaterialTheme.typography.bodySmall,
        )
        FitCard(
            if (bn) "১. কীভাবে মাপবেন" else "1. How to measure",
            SoftLime,
        ) {
            Text(
                if (bra) {
                    if (bn) "নরম মাপার ফিতা দিয়ে বুকের ঠিক নিচে এবং বুকের সবচেয়ে পূর্ণ অংশে আলাদা করে মাপ নিন। ফিতা সমান ও আরামদায়ক রাখুন।"
                    else "With a soft tape, measure just below the bust and around its fullest part. Keep the tape level and comfortably snug."
                } else {
                    if (bn) "কোমরের সবচেয়ে সরু অংশ ও নিতম্বের সবচেয়ে চওড়া অংশে ফিতা সমান রেখে মাপ নিন।"
                    else "Measure the narrowest waist and fullest hips, holding the tape level."
                },
            )
        }
        FitCard(
            if (bn) "২. নিজের মাপ লিখুন" else "2. Enter measurements",
            SoftPink,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Each chip acts only when switching away from the current unit, so tapping the
                // selected chip leaves the text untouched.
                FilterChip(
                    selected = !inchUnit,
                    onClick = {
                        if (inchUnit) {
                            // Switching to cm multiplies by 2.54 and keeps one decimal: 31.5 in
                            // becomes 80.01, shown as 80.0. Locale.US fixes the dot as the decimal
                            // separator whatever the device locale. Text that fails to parse is
                            // cleared rather than kept.
                            firstValue = FitGuide.parseNumber(firstValue)?.times(2.54)?.let { "%.1f".format(Locale.US, it) } ?: ""
                            secondValue = FitGuide.parseNumber(secondValue)?.times(2.54)?.let { "%.1f".format(Locale.US, it) } ?: ""
                            inchUnit = false
                            calculated = false
                        }
                    },
                    label = { Text("cm") },
                )
                FilterChip(
                    selected = inchUnit,
                    onClick = {
                        if (!inchUnit) {
                            // Dividing rounds to one decimal: 80 cm gives 31.496, shown as 31.5. A
                            // round trip through both units can therefore shift the last digit.
                            firstValue = FitGuide.parseNumber(firstValue)?.div(2.54)?.let { "%.1f".format(Locale.US, it) } ?: ""
                            secondValue = FitGuide.parseNumber(secondValue)?.div(2.54)?.let { "%.1f".format(Locale.US, it) } ?: ""
                            inchUnit = true
                            calculated = false
                        }
                    },
                    label = { Text(if (bn) "ইঞ্চি" else "in") },
                )
            }
            OutlinedTextField(
                value = firstValue,
                onValueChange = { firstValue = it.take(12); calculated = false },
                modifier = Modifier.fillMaxWidth().testTag("fit_measure_first"),
                label = {
                    Text(
                    if (bra) {
                        if (bn) "বুকের নিচে" else "Underbust"
                    } else {
                        if (bn) "কোমর" else "Waist"
                    },
                )
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            // The second field follows the same length cap and reset rule as the first.
            OutlinedTextField(
                value = secondValue,
                onValueChange = { secondValue = it.take(12); calculated = false },
                modifier = Modifier.fillMaxWidth().testTag("fit_measure_second"),
                label = {
                    Text(
                    if (bra) {
                        if (bn) "বুকের পূর্ণ অংশ" else "Full bust"
                    } else {
                        if (bn) "নিতম্ব" else "Hips"
                    },
                )
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            // The button is enabled only while ready, so pressing it always comes after both
            // measurements have parsed and passed validation.
            MatriShebaButton(
                onClick = { calculated = true },
                enabled = ready,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("fit_calculate"),
            ) {
                Text(if (bn) "মাপ মিলিয়ে দেখুন" else "Compare with chart")
            }
            // The hint appears only when something is typed but is not yet valid; two empty fields
            // show no error.
            if (!ready && (firstValue.isNotEmpty() || secondValue.isNotEmpty())) {
                Text(
                    if (bn) "দুটি সঠিক মাপ লিখুন। বাংলা বা ইংরেজি সংখ্যা চলবে।" else "Enter two valid measurements.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // result is non-null only after a press with valid input. A null label inside it means the
        // chart had no matching entry.
        result?.let {
            FitCard(
                if (bn) "৩. চার্ট অনুযায়ী ফল" else "3. Chart-based result",
                SoftLime,
            ) {
                // The chart heading stays in English in both languages.
                Text(
                    if (bra) "Calvin Klein NZ — AU/NZ bra chart" else "Nike — Women's Underwear chart",
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    it.label?.let {
                        (if (bn) "সম্ভাব্য চার্ট মাপ: " else "Possible chart size: ") + it
                    } ?: if (bn) "এই চার্ট থেকে নির্ভরযোগ্য মাপ পাওয়া যায়নি।" else "No reliable match in this chart.",
                    style = MaterialTheme.typography.titleMedium,
                )
                // The mismatch note needs both a label and compatible set to false, so a no-match
                // result shows only the no-match line.
                if (!it.compatible && it.label != null) {
                    Text(
                        if (bn) {
                            "কোমর ও নিতম্বের মাপ ভিন্ন size দেখাচ্ছে। Nike-এর নির্দেশনা অনুযায়ী নিতম্বের মাপকে অগ্রাধিকার দেওয়া হয়েছে।"
                        } else {
                            "Waist and hip point to different sizes. Nike's chart prioritizes hip measurement."
                        },
                    )
                }
                Text(
                    if (bn) "এটি শুধু নির্দিষ্ট ব্র্যান্ডের উদাহরণ; বাংলাদেশের অন্য ব্র্যান্ডে একই size নাও হতে পারে। কেনার আগে সেই পণ্যের size chart ও আরাম যাচাই করুন।" else "This is an example for one manufacturer's chart, not a universal size. Check the item's own chart and fit before purchase.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Clearing resets both fields and the compare flag but keeps the chosen unit.
        OutlinedButton(
            onClick = { firstValue = ""; secondValue = ""; calculated = false },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("fit_clear"),
        ) { Text(if (bn) "লেখা মাপ মুছুন" else "Clear measurements") }
        Text(
            if (bn) "উৎস: " else "Source: ",
            style = MaterialTheme.typography.labelMedium,
        )
        // The source line follows the same bra switch as the chart heading in the result card.
        Text(
            if (bra) "calvinklein.co.nz/womens_size_guide" else "nike.com/size-fit/underwear",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            if (bn) "এখানে ব্র্যান্ডের প্রকাশিত সীমিত চার্ট অনুযায়ী matching করা হয়; chart-এর বাইরে size কল্পনা করা হয় না।" else "Only explicitly published chart entries are used; sizes outside the chart are not invented.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
