/*
 * Returns null for every item, whatever argument it is given.
 */
package org.example.bww.dev.feature

private object StageItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
