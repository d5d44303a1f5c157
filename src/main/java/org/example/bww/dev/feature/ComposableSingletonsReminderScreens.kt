/*
 * Holds fixed composable lambdas that each show one string resource as text, for callers to pass
 * as button content, list item content or a dialog's title and body. Each lambda is created once,
 * when the object is first used, and the same instance is reused on every recomposition. Strings
 * are looked up only when a lambda runs in composition, so they follow the current locale.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.example.bww.dev.R

/**
 * Shared composable lambdas used by the reminder screens and dialogs.
 */
internal object ComposableSingletonsReminderScreens {
    /**
     * The RowScope receiver lets this fill a content slot that provides a row scope; the text
     * itself uses nothing from that scope.
     */
    val lambdaRestorePlans: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.a07_restore_plans))
    }
    val lambdaAddReminder: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.add_reminder))
    }

    val lambdaEditReminder: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.edit_reminder))
    }
    val lambdaSnooze: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.a07_snooze))
    }
    val lambdaSkip: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.a07_skip))
    }
    val lambdaDeleteButton: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.delete))
    }
    val lambdaNotificationSettings: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.a07_notification_settings))
    }
    val lambdaTestNotification: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.a07_test_notification))
    }
    /**
     * The LazyItemScope receiver lets this be a lazy list item's content, and it draws through
     * SectionTitle instead of plain Text.
     */
    val lambdaHistory: @Composable (LazyItemScope.() -> Unit) = {
        SectionTitle(stringResource(R.string.a07_history))
    }
    /**
     * Shows the same delete string as lambdaDeleteButton, but as a separate value, so either can
     * change alone.
     */
    val lambdaDeleteDialogButton: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.delete))
    }
    val lambdaCancelButton: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.cancel))
    }
    /**
     * Has no receiver, so it fits slots that take a plain composable with no scope.
     */
    val lambdaDeleteReminderTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.delete_reminder_title))
    }
    val lambdaDeleteReminderBody: @Composable () -> Unit = {
        Text(text = stringResource(R.string.delete_reminder_body))
    }

    val lambdaReminderTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.a07_reminder_title))
    }
    val lambdaSaveChanges: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.save_changes))
    }
    /**
     * Shows the cancel string like lambdaCancelButton, through its own value.
     */
    val lambdaDialogCancelButton: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.cancel))
    }
}
