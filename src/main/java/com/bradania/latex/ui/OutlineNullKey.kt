package com.bradania.latex.ui

/**
 * Default content type for the outline list: every item gets `null`.
 */
internal object OutlineNullKey : (Any) -> Nothing? {
  /**
   * Null for every item puts all rows in one shared content type.
   */
  override fun invoke(item: Any): Nothing? = null
}
