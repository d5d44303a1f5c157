/*
 * Builds the row content for a lazy list of string choices. Each index becomes a full-width text
 * button that shows the item's label and passes the raw item, not the label, to select when
 * tapped.
 */
package org.example.bww.dev.feature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun directoryChoiceItemContent(
    items: List<String>,
    select: (String) -> Unit,
    label: (String) -> String,
): @Composable
/**
 * The string is read once by index, so the label and the click always refer to the same item. An
 * index outside items throws. The minimum height keeps each row at least 48 dp tall even when the
 * label is short.
 */
LazyItemScope.(Int) -> Unit = { index ->
    val s = items[index]
    TextButton(
        onClick = { select(s) },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
    ) { Text(label(s)) }
}
