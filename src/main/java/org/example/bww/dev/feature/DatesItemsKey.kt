/*
 * Turns a per-date key function into an index-based one by looking up items[index] first.
 */
package org.example.bww.dev.feature

import java.time.LocalDate

internal class DatesItemsKey(
    private val key: (LocalDate) -> Any?,
    private val items: List<LocalDate>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key((items[index]))
}
