/*
 * Builds a lazy-list key lookup that maps a row index to that row's item key.
 */
package org.example.bww.dev.feature

internal fun directoryChoiceItemKey(key: (String) -> Any, items: List<String>): (Int) -> Any? =
    { index -> items[index].let(key) }
