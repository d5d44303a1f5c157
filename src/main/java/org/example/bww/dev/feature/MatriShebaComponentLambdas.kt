/*
 * Keeps one empty ColumnScope composable lambda, shared wherever a column slot needs no content.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private object MatriShebaComponentLambdas {
    val emptyColumnContent:
        @Composable
        ColumnScope.() -> Unit = {}
}
