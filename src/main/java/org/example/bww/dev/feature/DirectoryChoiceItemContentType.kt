/*
 * Builds a lazy-list content-type lookup that maps a row index to that row's item type.
 */
package org.example.bww.dev.feature

internal fun directoryChoiceItemContentType(contentType: (String) -> Any?, items: List<String>): (Int) -> Any? =
    { index ->
        items[index].let(contentType)
    }
