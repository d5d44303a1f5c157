/*
 * Adapts a key function over period records to an index-based lookup through items[index].
 */
package org.example.bww.dev.feature

import org.example.bww.dev.core.data.PeriodRecord

internal class RecordsItemsKey(
    private val key: (PeriodRecord) -> Any?,
    private val items: List<PeriodRecord>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key((items[index]))
}
