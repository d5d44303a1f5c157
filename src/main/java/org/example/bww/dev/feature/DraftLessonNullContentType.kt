/*
 * Function object that ignores its item and always returns null.
 * A content-type function that gives null for every item, whatever its argument.
 */
package org.example.bww.dev.feature

internal object DraftLessonNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
