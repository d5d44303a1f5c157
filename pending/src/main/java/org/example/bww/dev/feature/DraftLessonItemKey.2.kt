/*
 * Adapts a per-item key function to a lookup by list index.
 */
package org.example.bww.dev.feature

private class DraftLessonItemKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? =
    key(items[i])
}
