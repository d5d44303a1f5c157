/*
 * Renders one row of a lazy topic list as a clickable, full-width card, with the list calling this
 * object with an item scope and an index. The index picks the topic from items. The click handler
 * and the card body are separate callable objects, TopicOpenAction and TopicCardContent. The body
 * receives the topic together with the shared id sets and the preferences state, so every card
 * reads the same published, draft and saved sets.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import org.example.bww.dev.core.data.UserPreferences
import org.example.bww.dev.core.design.Ink as ink
import org.example.bww.dev.core.model.Topic
import org.example.bww.dev.core.model.Track

// Item content for the topic list on the learn screen: one card per topic.
internal class LearnTopicItem(
    private val items: List<Topic>,
    private val open: (Topic) -> Unit,
    private val track: Track,
    private val published: Set<String>,
    private val draftTopics: Set<String>,
    private val browseSaved: Set<String>,
    private val prefsDelegate: State<UserPreferences>,
) : @Composable ((LazyItemScope, Int) -> Unit) {
    @Composable
    override operator fun invoke(scope: LazyItemScope, it: Int) {
        // The index comes from the lazy list and must lie within items, or the lookup throws
        // IndexOutOfBoundsException.
        val topic = items[it]

        // The remember call is keyed on open and topic, so the same handler instance survives
        // recomposition until either value changes. The test tag embeds topicId so tests can find
        // each card. The container colour comes from the track, so every card in one list shares
        // it.
        Card(
            onClick = remember(open, topic) { TopicOpenAction(open, topic) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .testTag("topic_${topic.topicId}"),
            colors = CardDefaults.cardColors(
                containerColor = topicColor(track),
                contentColor = ink,
            ),
            content = { TopicCardContent(
                topic,
                published,
                draftTopics,
                browseSaved,
                prefsDelegate,
            ) },
        )
    }
}
