/*
 * Maps a list index to the content type of the item there.
 */
package org.example.bww.dev.feature

private class DraftLessonContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? =
    contentType(items[i])
}
