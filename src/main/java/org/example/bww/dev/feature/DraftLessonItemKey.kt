/*
 * Turns a list index into a key by applying key to that item.
 */
package org.example.bww.dev.feature

internal class DraftLessonItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}

/*
 * Adapts a per-item key function to a lookup by list index.
 */
private class DraftLessonOptionalItemKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? =
    key(items[i])
}
