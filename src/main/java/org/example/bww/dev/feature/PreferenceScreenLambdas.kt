/*
 * Holds ready-made composable lambdas for a preference screen: button labels, lazy-list items,
 * dialog texts and an empty-area panel. Since each is a val on an object, it is built once, and
 * callers pass that same lambda instance on every composition.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.example.bww.dev.R
import org.example.bww.dev.core.design.Heading

internal object PreferenceScreenLambdas {
    /**
     * The receiver type decides which slots can take each lambda: RowScope ones fit button
     * content, LazyItemScope ones fit lazy-list items.
     */
    val cancelTextButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

    /**
     * BrandIntro gets two strings and a drawable id; here both strings come from resources.
     */
    val brandIntroPrivacy: @Composable LazyItemScope.() -> Unit = { BrandIntro(stringResource(R.string.me), stringResource(R.string.ms_privacy_title), R.drawable.ms_scene_mother_baby) }

    val preferencesSectionTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle(stringResource(R.string.preferences)) }

    val bengaliOutlinedButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.bengali)) }

    val englishOutlinedButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.english)) }

    /**
     * Passes null in place of the second string, so this intro has one text where the privacy
     * intro has two.
     */
    val accessibilityBrandIntro: @Composable LazyItemScope.() -> Unit = { BrandIntro(stringResource(R.string.accessibility), null, R.drawable.ms_scene_accessibility) }

    val privacySafetySectionTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle(stringResource(R.string.privacy_safety)) }

    val helpWalkthroughSectionTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle(stringResource(R.string.help_walkthrough)) }

    val deleteTextButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.delete)) }

    /**
     * Shows the same string as cancelTextButton, but it is a separate instance.
     */
    val cancelDialogButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

    /**
     * Has no receiver, so it fits slots typed plain () -> Unit, such as dialog title and body.
     */
    val resetTitleText: @Composable (() -> Unit) = { Text(stringResource(R.string.reset_title)) }

    val resetBodyText: @Composable (() -> Unit) = { Text(stringResource(R.string.reset_body)) }

    /**
     * Emits a heading and two texts in this order inside one lazy item.
     */
    val stageContent: @Composable LazyItemScope.() -> Unit = {
        Heading(stringResource(R.string.stage))
        Text(stringResource(R.string.stage_body))
        Text(stringResource(R.string.minor_safeguard))
    }

    /**
     * Its ColumnScope receiver means it can only be passed where column-scoped content is
     * expected.
     */
    val areaNoDataPanel: @Composable ColumnScope.() -> Unit = { Text(stringResource(R.string.area_no_data)) }

    val saveChangesButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.save_changes)) }

    val clearAreaButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.clear_area)) }
}
