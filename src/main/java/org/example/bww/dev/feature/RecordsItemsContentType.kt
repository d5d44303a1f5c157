/*
 * Adapts a content-type function over period records to an index-based lookup by reading
 * items[index] first.
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.data.PeriodRecord

internal class RecordsItemsContentType(
    private val contentType: (PeriodRecord) -> Any?,
    private val items: List<PeriodRecord>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType((items[index]))
}
