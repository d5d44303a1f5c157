/*
 * Shared Compose building blocks for the feature screens: coloured tiles, notice panels,
 * preference rows and a bottom tab bar. AdaptiveTiles arranges items in rows and hands each one a
 * weight modifier, which ActionTile and TopicTile apply to their cards. TopicTile takes its
 * background from topicColor. Each preference row uses its tag string both as its test tag and as
 * the key for choosing its icon. AdaptiveTiles and AccessibleBottomTabs both switch to a roomier
 * layout once the system font scale reaches 1.5.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.example.bww.dev.R
import org.example.bww.dev.core.design.BrandTone
import org.example.bww.dev.core.design.brandSurface
import org.example.bww.dev.core.design.Ink as ink
import org.example.bww.dev.core.design.Indigo as indigo
import org.example.bww.dev.core.design.Ivory as ivory
import org.example.bww.dev.core.model.Track

@Composable
internal fun topicColor(track: Track): Color = when (track) {
    Track.GROWING -> BrandTone.LAVENDER
    Track.PREGNANCY, Track.NEWBORN -> BrandTone.PINK
    Track.NUTRITION -> BrandTone.LIME
    Track.WASH -> BrandTone.SAGE
    Track.SAFETY -> BrandTone.IVORY
}.brandSurface()

/**
 * The heading semantics let screen-reader users jump between sections. NoticePanel also uses this
 * for its title.
 */
@Composable
internal fun SectionTitle(text: String) =
    Text(
        text,
        Modifier.semantics { heading() },
        color = indigo,
        style = MaterialTheme.typography.titleLarge,
    )

@Composable
internal fun <T> AdaptiveTiles(items: List<T>, content: @Composable (T, Modifier) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Two columns only when there is room and the font is not scaled up a lot.
        val columns = if (maxWidth >= 300.dp && LocalDensity.current.fontScale < 1.5f) 2 else 1
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // chunked splits the list into rows of `columns` items, with a shorter last row. For
            // example, 5 items in 2 columns give rows of 2, 2 and 1. An empty list draws no rows.
            items.chunked(columns).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // weight comes from RowScope, so the caller must apply this modifier to its
                    // root for the tiles in a row to share the width equally.
                    row.forEach { item -> content(item, Modifier.weight(1f)) }
                    // In a short last row, the spacer takes the empty slot so a lone tile keeps
                    // half the width instead of stretching across. With one column a row is never
                    // short.
                    if (row.size < columns) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
internal fun ActionTile(
    title: String,
    hint: String,
    image: Int,
    color: Color,
    modifier: Modifier = Modifier,
    tag: String,
    onClick: () -> Unit,
) {
    // The card chains its test tag onto the caller's modifier, which keeps the weight from
    // AdaptiveTiles. The image has a null content description and is treated as decoration, so the
    // title and hint carry the meaning. image must be a drawable resource id.
    Card(
        onClick = onClick,
        modifier = modifier.testTag(tag),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = color, contentColor = ink),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Image(painterResource(image), null, Modifier.fillMaxWidth().height(96.dp))
            Text(title, color = indigo, style = MaterialTheme.typography.titleLarge)
            Text(hint, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
internal fun TopicTile(track: Track, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = modifier.testTag("topic_${track.name}"),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = topicColor(track), contentColor = ink),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The track supplies both the illustration's drawable id and the string resource for
            // its name.
            Image(painterResource(track.illustration()), null, Modifier.fillMaxWidth().height(100.dp))
            Text(stringResource(track.trackName()), color = indigo, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
internal fun NoticePanel(
    title: String,
    body: String,
    image: Int,
    color: Color = ivory,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // The icon is tinted indigo, so the drawable's own colours are replaced. content runs last
    // inside the same Column, after the body text, so callers can add controls that take the same
    // spacing. Its default is empty.
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = color, contentColor = ink),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(painterResource(image), null, Modifier.size(30.dp), tint = indigo)
            SectionTitle(title)
            Text(body)
            content()
        }
    }
}

@Composable
internal fun PreferenceLink(label: String, value: String? = null, tag: String, onClick: () -> Unit) {
    // The minimum height of 56dp keeps the row a comfortable touch target. When value is null,
    // only the label line is shown.
    OutlinedCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag(tag),
        shape = RoundedCornerShape(16.dp),
    ) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(preferenceIcon(tag)), null, Modifier.size(26.dp), tint = MaterialTheme.colorScheme.secondary)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(label, color = indigo, style = MaterialTheme.typography.titleMedium)
                value?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
            Icon(painterResource(R.drawable.ms_forward), null, Modifier.size(18.dp))
        }
    }
}

/**
 * Unknown tags fall back to the information icon. "choose_stage" and "life_stage_guides" share the
 * hand-heart icon, and the two profile tags share the registration icon.
 */
private fun preferenceIcon(tag: String): Int = when (tag) {
    "show_tour" -> R.drawable.ms_help
    "saved_lessons" -> R.drawable.ms_bookmark
    "choose_stage" -> R.drawable.ms_hand_heart
    "choose_area" -> R.drawable.ms_location_area
    "privacy" -> R.drawable.ms_privacy
    "care_settings" -> R.drawable.ms_calendar
    "reset_data" -> R.drawable.ms_delete
    "full_profile", "profile_appearance" -> R.drawable.ms_registration
    "my_journey" -> R.drawable.ms_learning_progress
    "profile_security_status" -> R.drawable.ms_lock
    "life_stage_guides" -> R.drawable.ms_hand_heart
    else -> R.drawable.ms_information
}

@Composable
internal fun AccessibleBottomTabs(
    tabs: List<String>,
    labels: List<Int>,
    icons: List<Int>,
    route: String,
    select: (String) -> Unit,
) {
    // tabs, labels, icons and this list are read by the same index i. The caller must therefore
    // pass at most five tabs, in the matching order, with labels and icons at least as long as
    // tabs.
    val activeIcons = listOf(
        R.drawable.ms_home_active,
        R.drawable.ms_learn_active,
        R.drawable.ms_location_active,
        R.drawable.ms_reminder_active,
        R.drawable.ms_profile_active,
    )
    // Below a font scale of 1.5 the standard NavigationBar is used. At 1.5 and above, a custom row
    // takes over with taller items and centred labels that can wrap. In both layouts, the selected
    // tab shows its full-colour active Image at 28dp instead of a 24dp tinted Icon.
    if (LocalDensity.current.fontScale < 1.5f) {
        NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
            tabs.forEachIndexed { i, tab ->
                NavigationBarItem(
                    selected = route == tab,
                    onClick = { select(tab) },
                    icon = {
                        if (route == tab) Image(painterResource(activeIcons[i]), null, Modifier.size(28.dp))
                        else Icon(painterResource(icons[i]), null, Modifier.size(24.dp))
                    },
                    label = { Text(stringResource(labels[i])) },
                    modifier = Modifier.testTag("nav_$tab"),
                )
            }
        }
    } else {
        Surface(color = MaterialTheme.colorScheme.surfaceContainer, contentColor = ink) {
            // selectableGroup, together with selectable and Role.Tab, gives the custom row the tab
            // semantics that NavigationBar would otherwise provide. The navigation-bars padding
            // keeps the items clear of the system navigation bar.
            Row(Modifier.fillMaxWidth().navigationBarsPadding().selectableGroup(), verticalAlignment = Alignment.CenterVertically) {
                tabs.forEachIndexed { i, tab ->
                    Column(
                        Modifier.weight(1f).heightIn(min = 72.dp).selectable(route == tab, role = Role.Tab) { select(tab) }
                            .testTag("nav_$tab").padding(horizontal = 2.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        if (route == tab) Image(painterResource(activeIcons[i]), null, Modifier.size(28.dp))
                        else Icon(painterResource(icons[i]), null, Modifier.size(24.dp), tint = ink)
                        // The label is set to 11sp, and sp still grows with the font scale. At a
                        // scale of 1.5 it renders like 16.5sp, so the smaller base size helps long
                        // labels fit in the narrow equal-width columns.
                        Text(stringResource(labels[i]), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge.copy(fontSize = 11.sp, lineHeight = 16.sp))
                    }
                }
            }
        }
    }
}
