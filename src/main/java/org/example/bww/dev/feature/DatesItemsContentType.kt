/*
 * Turns a per-date content-type function into an index-based one by looking up items[index] before
 * calling it.
 */
package org.example.bww.dev.feature

import java.time.LocalDate

internal class DatesItemsContentType(
    private val contentType: (LocalDate) -> Any?,
    private val items: List<LocalDate>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType((items[index]))
}
