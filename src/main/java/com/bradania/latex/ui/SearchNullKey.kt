package com.bradania.latex.ui

/**
 * Default content type for the search result list: every item gets `null`.
 */
internal object SearchNullKey : (Any) -> Nothing? {
  /**
   * Null for every match puts all rows in one shared content type.
   */
  override fun invoke(item: Any): Nothing? = null
}
