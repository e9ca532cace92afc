package com.bradania.latex.ui

import com.bradania.latex.core.OutlineItem

/**
 * Maps an index in the outline list to the content type of the item at that index.
 */
internal class OutlineContentTypeAt(
  private val contentType: (OutlineItem) -> Any?,
  private val items: List<OutlineItem>,
) : (Int) -> Any? {
  /**
   * Index must be in range; a null result means no content type.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
