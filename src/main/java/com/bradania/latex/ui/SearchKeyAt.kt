package com.bradania.latex.ui

import com.bradania.latex.core.ProjectSearch

/**
 * Maps an index in the search result list to the key of the match at that index.
 */
internal class SearchKeyAt(
  private val key: (ProjectSearch.Match) -> Any,
  private val items: List<ProjectSearch.Match>,
) : (Int) -> Any {
  /**
   * Index must be in range; Compose rejects duplicate keys in one list.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
