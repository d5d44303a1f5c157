/*
 * Builds the app's Material 3 theme and a few themed building blocks from color resources, fixed
 * colors and flags for large text, high contrast and dark mode. WellbeingTheme fills a color
 * scheme, a type scale, shapes, font scale and minimum touch size, and everything else reads those
 * values back from MaterialTheme. brandSurface, and through it BrandPanel and Panel, picks
 * per-tone tints on light surfaces but falls back to the scheme's container slots on dark ones.
 * These composables only look right inside WellbeingTheme, which sets the slots they read.
 */
package org.example.bww.dev.core.design

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.example.bww.dev.R

val Coral = Color(0xFFEC7898)
val Saffron = Color(0xFFE2F1B8)
/**
 * These getters read the current scheme, so they follow whatever WellbeingTheme set; Teal and
 * AccessibleTeal both resolve to secondary, and Indigo and Ink both resolve to onSurface.
 */
val Teal @Composable get() = MaterialTheme.colorScheme.secondary
val AccessibleTeal @Composable get() = MaterialTheme.colorScheme.secondary
val Ivory @Composable get() = MaterialTheme.colorScheme.secondaryContainer
val Indigo @Composable get() = MaterialTheme.colorScheme.onSurface
val Ink @Composable get() = MaterialTheme.colorScheme.onSurface

/**
 * Decides light or dark from the scheme's surface luminance rather than a flag. For example, with
 * contrast and dark both true, surface is black (luminance 0), and CARD and every other tone
 * return the card color, which in that mode is the background itself. On a light surface each tone
 * gets its own fixed tint or resource, and LIME matches Saffron.
 */
@Composable
fun brandSurface(tone: BrandTone): Color {
    val scheme = MaterialTheme.colorScheme
    if (scheme.surface.luminance() < .5f) return if (tone == BrandTone.CARD) scheme.surfaceContainer else scheme.surfaceContainerHigh
    return when (tone) { BrandTone.PINK -> Color(0xFFF9DCE5); BrandTone.LIME -> Color(0xFFE2F1B8); BrandTone.SAGE -> Color(0xFFC9E2D0); BrandTone.LAVENDER -> Color(0xFFD9C8EA); BrandTone.IVORY -> colorResource(R.color.ms_surface); BrandTone.CARD -> colorResource(R.color.ms_card) }
}
/** The same tint as brandSurface(tone), in the extension form its callers use. */
@Composable
@JvmName("brandSurfaceOf")
fun BrandTone.brandSurface(): Color = brandSurface(this)
/**
 * The content inherits the outer density, but its font scale is replaced. The dark flag defaults
 * to the system setting and can be overridden.
 */
@Composable
fun WellbeingTheme(large: Boolean, contrast: Boolean, dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val density = LocalDensity.current
    // light is false only when contrast and dark are both on. Only then do background, text and
    // outline switch to black and white. Without contrast, the same ms_surface resources are used
    // whatever dark is. In contrast mode, cards take the background color, so panels sit flush
    // with the screen.
    val light = !contrast || !dark; val background = if (contrast) if (light) colorResource(R.color.ms_hc_surface) else Color.Black else colorResource(R.color.ms_surface); val onBackground = if (contrast) if (light) colorResource(R.color.ms_hc_on_surface) else Color.White else colorResource(R.color.ms_on_surface); val primary = colorResource(if (contrast && light) R.color.ms_hc_action else R.color.ms_primary_action); val onPrimary = colorResource(R.color.ms_on_primary_action); val secondary = colorResource(R.color.ms_secondary_action); val onSecondary = colorResource(R.color.ms_on_secondary_action); val card = if (contrast) background else colorResource(R.color.ms_card); val outline = if (contrast) if (light) colorResource(R.color.ms_hc_focus) else Color.White else colorResource(R.color.ms_focus_outline)
    // The base scheme supplies every slot the copy below leaves unset.
    val scheme = if (dark) darkColorScheme() else lightColorScheme()
    // raised gets its own fixed color only in dark mode without contrast; otherwise it equals
    // card, so surfaceContainerHigh and surfaceContainer match.
    val pink = Color(if (dark) 0xFF48283C else 0xFFF9DCE5); val sage = Color(if (dark) 0xFF243C38 else 0xFFC9E2D0); val raised = if (dark && !contrast) Color(0xFF303238) else card

    // Every surface container slot except High is the card color. brandSurface's dark branch
    // depends on this mapping.
    val colors = scheme.copy(
        primary = primary, onPrimary = onPrimary,
        primaryContainer = pink, onPrimaryContainer = onBackground,
        secondary = secondary, onSecondary = onSecondary,
        secondaryContainer = sage, onSecondaryContainer = onBackground,
        tertiary = secondary, onTertiary = onSecondary,
        background = background, onBackground = onBackground,
        surface = background, onSurface = onBackground,
        surfaceVariant = card, onSurfaceVariant = onBackground,
        error = colorResource(R.color.ms_error_action), onError = colorResource(R.color.ms_on_error_action),
        outline = outline, outlineVariant = outline.copy(alpha = .45f),
        surfaceContainer = card, surfaceContainerHigh = raised, surfaceContainerHighest = card, surfaceContainerLow = card
    )

    // All styles use the platform sans serif, and line heights run about 10sp above the font size
    // for easier reading.
    val family = FontFamily.SansSerif
    val typography = Typography(
        headlineLarge = TextStyle(fontFamily = family, fontSize = 28.sp, lineHeight = 38.sp, fontWeight = FontWeight.SemiBold),
        headlineMedium = TextStyle(fontFamily = family, fontSize = 24.sp, lineHeight = 34.sp, fontWeight = FontWeight.SemiBold),
        headlineSmall = TextStyle(fontFamily = family, fontSize = 22.sp, lineHeight = 32.sp, fontWeight = FontWeight.SemiBold),
        titleLarge = TextStyle(fontFamily = family, fontSize = 22.sp, lineHeight = 32.sp, fontWeight = FontWeight.SemiBold),
        titleMedium = TextStyle(fontFamily = family, fontSize = 18.sp, lineHeight = 28.sp, fontWeight = FontWeight.Medium),
        bodyLarge = TextStyle(fontFamily = family, fontSize = 17.sp, lineHeight = 28.sp),
        bodyMedium = TextStyle(fontFamily = family, fontSize = 16.sp, lineHeight = 26.sp),
        bodySmall = TextStyle(fontFamily = family, fontSize = 14.sp, lineHeight = 23.sp),
        labelLarge = TextStyle(fontFamily = family, fontSize = 14.sp, lineHeight = 22.sp, fontWeight = FontWeight.Medium)
    )
    // Multiplying fontScale by 1.2 enlarges every sp value. For example, bodyLarge at 17.sp
    // converts like 20.4sp at a system scale of 1. The 48.dp minimum sets the touch target size
    // used by the Material components inside.
    CompositionLocalProvider(
        LocalDensity provides Density(density.density, density.fontScale * if (large) 1.2f else 1f),
        LocalMinimumInteractiveComponentSize provides 48.dp
    ) {
        // MaterialTheme sits inside the provider, so the themed content sees both the scaled
        // density and the touch size.
        MaterialTheme(
            colorScheme = colors,
            typography = typography,
            shapes = Shapes(
                small = RoundedCornerShape(12.dp),
                medium = RoundedCornerShape(16.dp),
                large = RoundedCornerShape(20.dp)
            ),
            content = content
        )
    }
}
/**
 * Spans the full width, with a 20.dp corner matching the theme's large shape. Text defaults to
 * onSurface, so it stays readable on every tone.
 */
@Composable
fun BrandPanel(tone: BrandTone = BrandTone.CARD, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = brandSurface(tone), contentColor = MaterialTheme.colorScheme.onSurface)) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content) }
}
/**
 * warm selects the LIME tone; otherwise the panel uses the CARD tone.
 */
@Composable fun Panel(modifier: Modifier = Modifier, warm: Boolean = false, content: @Composable ColumnScope.() -> Unit) = BrandPanel(if (warm) BrandTone.LIME else BrandTone.CARD, modifier, content)
/**
 * The heading semantics let screen readers jump between sections.
 */
@Composable fun Heading(text: String) = Text(text, Modifier.semantics { heading() }, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge)
/**
 * Enabled colors come from ButtonDefaults, which reads primary and onPrimary from the scheme, so
 * high-contrast light mode shows the ms_hc_action color. Only the disabled colors are overridden
 * here, and the 48.dp minimum height matches the theme's touch size.
 */
@Composable
fun MatriShebaButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    Button(onClick, modifier.heightIn(min = 48.dp), enabled,
        colors = ButtonDefaults.buttonColors(
            disabledContainerColor = colorResource(R.color.ms_disabled_background),
            disabledContentColor = colorResource(R.color.ms_on_disabled_background)
        ), content = content)
}
