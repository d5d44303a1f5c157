/*
 * Branded building blocks the screens share: an intro row with a scene picture, an empty state
 * with its picture, a task card with an action button, plain and warm text, the lesson
 * illustration and a service's freshness label. Colours come from WellbeingTheme, so each works in
 * light, dark and high-contrast modes.
 */
package org.example.bww.dev.feature

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.Instant
import org.example.bww.dev.R
import org.example.bww.dev.core.design.BrandPanel
import org.example.bww.dev.core.design.BrandTone
import org.example.bww.dev.core.design.MatriShebaButton
import org.example.bww.dev.core.design.Panel
import org.example.bww.dev.core.model.Freshness
import org.example.bww.dev.core.model.Lesson
import org.example.bww.dev.core.model.SafetyRules
import org.example.bww.dev.core.model.Service

/** A screen's opening row: its scene picture beside the title and an optional line of text. */
@Composable
fun BrandIntro(title: String, body: String? = null, @DrawableRes imageRes: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(imageRes), null, Modifier.size(96.dp, 72.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onSurface)
            body?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

/** Nothing to show yet: a picture and one line of text. */
@Composable
fun BrandEmpty(@DrawableRes image: Int, text: String) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Image(painterResource(image), null, Modifier.size(160.dp, 120.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}

/** A card in the tone given, with a picture, a title and subtitle, extra content and one action. */
@Composable
fun BrandTaskCard(
    title: String,
    subtitle: String,
    @DrawableRes image: Int,
    tone: BrandTone,
    actionLabel: String,
    testTag: String,
    onAction: () -> Unit,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    BrandPanel(tone) {
        BrandIntro(title, subtitle, image)
        content()
        MatriShebaButton(onAction, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag(testTag)) { Text(actionLabel) }
    }
}

@Composable
fun EmptyState(title: String, body: String, onAction: () -> Unit) {
    Panel {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(body, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun AppCard(content: @Composable ColumnScope.() -> Unit) = Panel(content = content)

/** The lesson's illustration, described by its alt text in the chosen language. */
@Composable
fun Illustration(lesson: Lesson, bengali: Boolean) {
    val context = LocalContext.current
    val id = context.resources.getIdentifier(lesson.illustration, "drawable", context.packageName)
    if (id != 0) Image(painterResource(id), lesson.alt.text(bengali), Modifier.fillMaxWidth().heightIn(max = 200.dp))
    Text(lesson.alt.text(bengali), style = MaterialTheme.typography.bodySmall)
}

/** Text held as a string resource named by key, as namedString finds it. */
@Composable
fun ExternalText(key: String) = Text(namedString(key))

@Composable
fun WarmText(text: String) = Text(text, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodyMedium)

/** How recently the service's details were verified. */
@Composable
fun FreshnessLabel(service: Service) {
    val label = when (SafetyRules.freshness(service.verifiedAt, Instant.now())) {
        Freshness.VERIFIED -> R.string.fresh_verified
        Freshness.RECHECK -> R.string.fresh_recheck
        Freshness.STALE -> R.string.fresh_stale
        Freshness.INVALID -> R.string.fresh_invalid
    }
    Text(stringResource(label), Modifier.testTag("freshness"), style = MaterialTheme.typography.labelLarge)
}
