/*
 * Lays out a topic card body as a padded column of up to three text lines. Whether the topic's id
 * is in published or draftTopics picks the status string. Whether its bookmarkKey is in
 * browseSaved adds a third line. The caller supplies all three sets and the preferences state.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.example.bww.dev.R
import org.example.bww.dev.core.data.UserPreferences
import org.example.bww.dev.core.design.Indigo as indigo
import org.example.bww.dev.core.model.Topic

/** Body of one topic card: the title, the lesson state line and, for bookmarked topics, a saved-only note. */
@Composable
internal fun ColumnScope.TopicCardContent(
    topic: Topic,
    published: Set<String>,
    draftTopics: Set<String>,
    browseSaved: Set<String>,
    prefs: State<UserPreferences>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Reading prefs.value here subscribes this composable to the preferences state, so a
        // change to bengali recomposes the title with the text chosen for the new flag.
        Text(text = topic.title.text(prefs.value.bengali), style = MaterialTheme.typography.titleMedium, color = indigo)
        Text(
            text = stringResource(
                // A published or drafted topic has a lesson to open; any other is still pending.
                if (topic.topicId in published || topic.topicId in draftTopics) R.string.open_lesson
                else R.string.pending_topic,
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        // This check uses bookmarkKey, not topicId, so it is independent of the status line above.
        if (topic.bookmarkKey in browseSaved) {
            Text(text = stringResource(R.string.saved_only), style = MaterialTheme.typography.labelSmall)
        }
    }
}
