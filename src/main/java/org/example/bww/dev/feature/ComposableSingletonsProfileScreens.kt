/*
 * Holds top-level composable lambdas that each draw one localized string with Text, for profile,
 * phone sign-in and account-deletion screens. Each val holds a single lambda instance, so callers
 * pass the same object on every recomposition.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.example.bww.dev.R

/**
 * The RowScope receiver lets this lambda fill slots typed as RowScope content, such as a Material3
 * Button's content. The receiver itself goes unused. stringResource reads the string during
 * composition, so the text follows the current configuration.
 */
internal val backLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.back))
}

internal val removePhotoLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.remove_photo))
}

/**
 * This lambda has no receiver, so it fits slots typed as plain composable lambdas, such as a text
 * field's label.
 */
internal val displayNameLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.display_name))
}

internal val saveChangesLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.save_changes))
}

internal val clearNameLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.clear_name))
}

internal val signInLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.sign_in))
}

internal val phoneNumberLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.phone_number))
}

internal val sendOtpLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.send_otp))
}

internal val enterOtpLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.enter_otp))
}

internal val verifyOtpLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.verify_otp))
}

internal val cancelAuthLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel_auth))
}

internal val logoutLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.logout))
}

internal val deleteRemoteAccountLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.delete_remote_account))
}

internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.delete))
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}

/**
 * This lambda has no receiver, like the other label and title lambdas, so it fits dialog title or
 * text slots.
 */
internal val accountDeleteTitleLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.account_delete_title))
}

internal val accountDeleteExplainLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.account_delete_explain))
}
