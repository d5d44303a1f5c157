/*
 * Holds four composable text blocks as object fields, each created once and reused, each showing
 * one localized label.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.example.bww.dev.R

internal object ComposableSingletonsCareLearningScreensKt {
  /**
   * The row scope receiver lets these blocks fill row-based slots, such as button content.
   */
  public val calendarButtonText: @Composable() (RowScope.() -> Unit) = { Text(stringResource(R.string.a07_calendar)) }

  public val profileButtonText: @Composable() (RowScope.() -> Unit) = { Text(stringResource(R.string.a07_profile)) }

  public val addReminderButtonText: @Composable() (RowScope.() -> Unit) = { Text(stringResource(R.string.add_reminder)) }

  public val servicesButtonText: @Composable() (RowScope.() -> Unit) = { Text(stringResource(R.string.a07_services)) }
}
