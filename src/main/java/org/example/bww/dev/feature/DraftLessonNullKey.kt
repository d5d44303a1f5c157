/*
 * Function object that ignores its item and always returns null.
 * A key function that ignores its item and always returns null.
 */
package org.example.bww.dev.feature

internal object DraftLessonNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
