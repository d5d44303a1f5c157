/*
 * Shows the error text in a snackbar when the error flag is set, then asks the view model to
 * dismiss the error.
 */
package org.example.bww.dev.feature

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

internal suspend fun showErrorSnackbar(
    snackbar: SnackbarHostState,
    errorCopy: String,
    vm: WellbeingViewModel,
    actionError: State<Boolean>,
) {
    if (actionError.value) {
        snackbar.showSnackbar(errorCopy)
        // Runs only after showSnackbar resumes, once the snackbar is gone.
        vm.dismissError()
    }
}
