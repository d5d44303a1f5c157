/*
 * Holds fixed composable content blocks as fields of one object, so each lambda is built once when
 * the object initializes and is shared by every caller. Each block shows one localized string or
 * the search icon.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import org.example.bww.dev.R

internal object ComposableSingletonsWellbeingComponentsKt {
  public val closeButtonText: @Composable() (RowScope.() -> Unit) = { Text(stringResource(R.string.close)) }

  public val searchAreaText: @Composable() (() -> Unit) = { Text(stringResource(R.string.a07_search_area)) }

  /**
   * A null content description marks the icon as decorative, so accessibility services do not
   * announce it.
   */
  public val searchIcon: @Composable() (() -> Unit) = {
    Icon(
      painter = painterResource(R.drawable.ms_search),
      contentDescription = null,
    )
  }

  /**
   * The lazy item scope receiver means this block can only be placed as an item inside a lazy
   * list.
   */
  public val noResultsItem: @Composable() (LazyItemScope.() -> Unit) = {
    Text(stringResource(R.string.no_results))
  }

  public val dismissButtonText1: @Composable() (RowScope.() -> Unit) = { Text(stringResource(R.string.a07_dismiss)) }

  public val openButtonText: @Composable() (RowScope.() -> Unit) = { Text(stringResource(R.string.a07_open)) }

  public val dismissButtonText2: @Composable() (RowScope.() -> Unit) = { Text(stringResource(R.string.a07_dismiss)) }
}
