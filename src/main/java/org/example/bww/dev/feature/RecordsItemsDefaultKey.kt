/*
 * Maps any value to null and never looks at its argument.
 */
package org.example.bww.dev.feature

internal object RecordsItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
