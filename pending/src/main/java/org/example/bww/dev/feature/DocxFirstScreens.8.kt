/*
 * Draws one lazy-list item for a draft lesson as a vertical stack spaced 12dp apart. The stack
 * holds a label row with an icon and the learn caption, then the lesson title as a bold heading,
 * then a short offline note. Colours come from the ColorScheme the caller passes in.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.example.bww.dev.R

/**
 * The LazyItemScope receiver means this can only be called from inside a lazy list item, and
 * showOriginal is handed straight to lesson.title to pick which title text is shown.
 */
@Composable
private fun LazyItemScope.draftLessonBody(
    lesson: DraftLesson,
    showOriginal: Boolean,
    scheme: ColorScheme,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription makes screen readers skip the icon, so the learn text
            // beside it carries the meaning.
            Icon(
                painter = painterResource(R.drawable.ms_learn),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = scheme.primary,
            )
            Text(
                stringResource(R.string.learn),
                style = MaterialTheme.typography.labelLarge,
                color = scheme.secondary,
            )
        }
        // Marking the title as a heading lets accessibility services jump to it.
        Text(
            lesson.title(showOriginal),
            color = scheme.onSurface,
            style = MaterialTheme.typography.headlineMedium.copy(
                fontWeight = FontWeight.Bold,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
            ),
            modifier = Modifier.semantics { heading() },
        )
        // No colour is given here, so this text takes the surrounding content colour instead of a
        // scheme colour.
        Text(stringResource(R.string.reader_offline), style = MaterialTheme.typography.bodySmall)
    }
}
