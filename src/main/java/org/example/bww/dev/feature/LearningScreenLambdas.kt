/*
 * Keeps composable lambdas as object fields, so each is created once and reused as the same
 * instance; three put a localized label into a RowScope slot.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.example.bww.dev.R

private object LearningScreenLambdas {
    val yesButtonLabel:
        @Composable
        RowScope.() -> Unit = { Text(stringResource(R.string.question_yes)) }

    val againButtonLabel:
        @Composable
        RowScope.() -> Unit = { Text(stringResource(R.string.question_again)) }

    val openSourceButtonLabel:
        @Composable
        RowScope.() -> Unit = { Text(stringResource(R.string.source_open)) }

    /**
     * Uses a LazyItemScope receiver, so it fills a lazy list item rather than a row.
     */
    val relatedTopicsItem:
        @Composable
        LazyItemScope.() -> Unit = { SectionTitle(stringResource(R.string.related_topics)) }
}
