/*
 * A key function that ignores its item and always returns null.
 */
package org.example.bww.dev.feature

private object DraftLessonNullKey : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? = null
}
