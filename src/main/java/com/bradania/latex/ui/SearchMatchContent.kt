package com.bradania.latex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bradania.latex.core.ProjectSearch

/**
 * Row content for one search match: jumping selects the matched range,
 * replacing hands the match to [search].
 */
internal class SearchMatchContent(
  private val items: List<ProjectSearch.Match>,
  private val session: ProjectSession,
  private val onJump: () -> Unit,
  private val search: SearchModel,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    MatchRow(
      item,
      {
        // The length is end minus start: start 10, end 15 selects 5 characters.
        session.jumpToOffset(item.file, item.start, item.end - item.start)
        onJump()
      },
      {
        // Replacing neither jumps nor calls onJump.
        search.replace(item)
      },
    )
  }
}
