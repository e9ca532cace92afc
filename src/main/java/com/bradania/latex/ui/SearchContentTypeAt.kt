package com.bradania.latex.ui

import com.bradania.latex.core.ProjectSearch

/**
 * Maps an index in the search result list to the content type of the match at that index.
 */
internal class SearchContentTypeAt(
  private val contentType: (ProjectSearch.Match) -> Any?,
  private val items: List<ProjectSearch.Match>,
) : (Int) -> Any? {
  /**
   * Index must be in range; a null result means no content type for that row.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
