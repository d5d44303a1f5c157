/*
 * Renders one reminder as a Panel, acting as the item lambda that a lazy list calls with each row
 * index.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.example.bww.dev.core.data.UserPreferences
import org.example.bww.dev.core.data.ReminderRecord
import org.example.bww.dev.core.design.Panel

private class AlertsPanelItem(
    private val items: List<ReminderRecord>,
    private val available: Boolean,
    private val vm: WellbeingViewModel,
    private val edit: (String) -> Unit,
    private val deleteId: MutableState<String?>,
    private val prefs: State<UserPreferences>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie in 0 until items.size, or this lookup throws.
        val item = items[index]
        // Every row gets the same vm, edit callback, deleteId state and prefs.
        Panel(content = { AlertsPanelContent(item, available, vm, edit, deleteId, prefs) })
    }
}

/** One reminder's panel; a delete tap reports the id to onDelete, which asks for confirmation. */
@Composable
internal fun ReminderRow(item: ReminderRecord, available: Boolean, vm: WellbeingViewModel, edit: (String) -> Unit, onDelete: (String) -> Unit) {
    val prefs = vm.prefs.collectAsStateWithLifecycle()
    val deleteId = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(deleteId.value) { deleteId.value?.let { onDelete(it); deleteId.value = null } }
    Panel { AlertsPanelContent(item, available, vm, edit, deleteId, prefs) }
}
