package com.bradania.latex.ui

import com.bradania.latex.core.OutlineItem

/**
 * Maps an index in the outline list to the key of the item at that index.
 */
internal class OutlineKeyAt(
  private val key: (OutlineItem) -> Any,
  private val items: List<OutlineItem>,
) : (Int) -> Any {
  /**
   * Index must be in range; Compose rejects duplicate keys in one list.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
