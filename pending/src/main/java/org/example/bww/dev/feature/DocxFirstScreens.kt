/*
 * Defines reusable composable lambdas that each show one string resource as a Text. They can be
 * passed to slots whose content has a RowScope receiver. Because they are top-level vals, each
 * lambda is created once and the same instance is reused on every call.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.example.bww.dev.R

/**
 * stringResource is read during composition, so the label follows the current configuration, such
 * as the locale.
 */
internal val openLessonLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.open_lesson))
}

internal val dirRetryLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.dir_retry))
}

internal val readerContentsLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reader_contents))
}

internal val readerSmallerLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reader_smaller))
}

internal val readerLargerLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reader_larger))
}

internal val draftServicesLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.draft_services))
}

internal val sourcesLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.sources))
}

internal val draftAllTopicsLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.draft_all_topics))
}

internal val draftSavedItemsLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.draft_saved_items))
}

/**
 * Like the others, only the resource id differs; to add a label, copy this pattern with a new
 * string id.
 */
internal val readerTopLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reader_top))
}

internal val draftQaLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.draft_qa))
}

internal val readerCloseLambda: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.reader_close))
}

/**
 * Shows the same string as readerContentsLambda but has no RowScope receiver, so it can be called
 * outside a row.
 */
internal val readerContentsPreviewLambda: @Composable () -> Unit = {
    Text(stringResource(R.string.reader_contents))
}
