/*
 * Holds ready-made composable lambdas that each show one piece of text or, in one case, an intro
 * block, so callers can pass the same lambda instance on every recomposition instead of allocating
 * a new one. Each lambda calls stringResource when it runs, so the text follows the current
 * resources rather than being fixed when the object is created. Each val's receiver type decides
 * which slot it fits: RowScope for row-shaped content such as button bodies, LazyItemScope for
 * lazy list items, and no receiver for plain slots.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.example.bww.dev.R

/**
 * Singleton lambda accessors for PeriodCareScreens.
 */
object ComposableSingletonsPeriodCareScreens {
    /**
     * The RowScope receiver is not used by the body. It is there only so the value matches a slot
     * whose content lambda has RowScope as its receiver, as Material3 Button content does.
     */
    val logPeriodButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.a07_log_period))
    }

    val editPeriodButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.a07_edit_period))
    }

    val myRemindersButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.a07_my_reminders))
    }

    val hygieneButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.a07_hygiene))
    }

    val eraseCyclesButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.a07_erase_cycles))
    }

    /**
     * Arguments go to BrandIntro by position: two resolved strings, then a drawable resource id.
     * Their order must match that function's parameter order.
     */
    val calendarIntro: @Composable() (LazyItemScope.() -> Unit) = {
        BrandIntro(
            stringResource(R.string.a07_calendar),
            stringResource(R.string.a07_tracking_intro),
            R.drawable.ms_scene_calendar_history,
        )
    }

    val medicalHelpNotice: @Composable() (LazyItemScope.() -> Unit) = {
        Text(text = stringResource(R.string.medical_help_notice), style = MaterialTheme.typography.bodySmall)
    }

    val deleteCycleButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.delete))
    }

    val cancelCycleButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.cancel))
    }

    /**
     * Shows the same string as eraseCyclesButtonText but has no receiver, so it fits slots that
     * take a plain composable lambda, which the RowScope variant does not.
     */
    val eraseCyclesText: @Composable() (() -> Unit) = {
        Text(text = stringResource(R.string.a07_erase_cycles))
    }

    val eraseCyclesNoteText: @Composable() (() -> Unit) = {
        Text(text = stringResource(R.string.a07_erase_cycles_note))
    }

    val deleteRecordText: @Composable() (() -> Unit) = {
        Text(text = stringResource(R.string.a07_delete_record))
    }

    val deleteRecordDialogButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.delete))
    }

    val cancelRecordDialogButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.cancel))
    }

    val deleteRecordButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.delete))
    }

    val cancelRecordButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.cancel))
    }

    val deleteRecordDialogText: @Composable() (() -> Unit) = {
        Text(text = stringResource(R.string.delete))
    }

    val ongoingButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.a07_ongoing))
    }

    val painText: @Composable() (() -> Unit) = {
        Text(text = stringResource(R.string.a07_pain))
    }

    val notesText: @Composable() (() -> Unit) = {
        Text(text = stringResource(R.string.a07_notes))
    }

    val saveChangesButtonText: @Composable() (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.save_changes))
    }
}
