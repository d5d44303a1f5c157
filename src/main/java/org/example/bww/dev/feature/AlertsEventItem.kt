/*
 * Renders one reminder event of a lazy list as a line of text: a label for its state, a dot
 * separator, then its local time.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import org.example.bww.dev.core.data.UserPreferences
import org.example.bww.dev.core.data.ReminderEvent
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

internal class AlertsEventItem(
    private val items: List<ReminderEvent>,
    private val prefs: State<UserPreferences>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val event = items[index]
        // The state is lowercased with Locale.ROOT so that the key does not change with the device
        // locale; for example, DONE gives a07_event_done. atEpoch is read as epoch milliseconds in
        // the system zone, and prefs.bengali chooses the format.
        Text(
            "${namedString("a07_event_${event.state.lowercase(Locale.ROOT)}")} · " +
                Instant.ofEpochMilli(event.atEpoch).atZone(ZoneId.systemDefault()).toLocalDateTime().formatLocal(prefs.value.bengali),
        )
    }
}
