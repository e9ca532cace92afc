package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.OutlineItem
import com.bradania.latex.core.Texts

/**
 * Row content for one outline entry: an optional kind label followed by the title,
 * indented by depth. Clicking it jumps to the entry and then calls [onJump].
 */
internal class OutlineItemContent(
  private val items: List<OutlineItem>,
  private val session: ProjectSession,
  private val onJump: () -> Unit,
  private val ui: Texts,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Throws if index is outside items, so the list size must match items.
    val item = items[index]
    // Clickable comes before padding, so the indent is clickable too. Start padding grows 14dp per
    // depth: depth 0 gives 12dp, depth 2 gives 40dp.
    Row(
      Modifier
        .fillMaxWidth()
        .clickable {
          // onJump is called only after the jump has been requested.
          session.jumpToOffset(item.file, item.offset)
          onJump()
        }
        .padding(
          start = (12 + item.depth * 14).dp,
          top = 8.dp,
          end = 12.dp,
          bottom = 8.dp,
        ),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // No label is shown when kindLabel returns null; two spaces separate it from the title.
      kindLabel(ui, item.kind)?.let {
        Text(
          "$it  ",
          style = MaterialTheme.typography.labelMedium,
          color = MaterialTheme.colorScheme.primary,
        )
      }
      // Entries without a title fall back to their label.
      val text = item.title.ifEmpty { item.label ?: "" }
      // TextDirection.Content takes direction from the text itself, so right-to-left titles lay
      // out correctly.
      Text(
        text,
        style = if (item.kind.heading) {
          MaterialTheme.typography.bodyMedium
        } else {
          MaterialTheme.typography.bodySmall
        }.copy(
          textDirection = TextDirection.Content,
        ),
        fontWeight = if (item.kind.level <= 2 && item.kind.heading) {
          // Only headings at level 2 or lower are bold; null keeps the style's weight.
          FontWeight.SemiBold
        } else {
          null
        },
        fontFamily = if (item.kind == OutlineItem.Kind.EQUATION) {
          // Equations show in monospace; null keeps the theme's font.
          FontFamily.Monospace
        } else {
          null
        },
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
      )
    }
  }
}
