/*
 * Launches each view-model action in viewModelScope, so the caller returns at once and the work
 * stops when that scope is cancelled.
 */
package org.example.bww.dev.feature

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Runs an action in its own coroutine. Any failure other than cancellation is reported through the
 * action error flag instead of being thrown.
*/
internal fun WellbeingViewModel.act(block: suspend () -> Unit) {
    viewModelScope.launch {
        try {
            block()
        } catch (cancel: CancellationException) {
            // Rethrown so that cancellation is not reported as an action error.
            throw cancel
        } catch (_: Exception) {
            _actionError.value = true
        }
    }
}
