/*
 * A content-type function that gives null for every item, whatever its argument.
 */
package org.example.bww.dev.feature

private object DraftLessonNullContentType : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? = null
}
