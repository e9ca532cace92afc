/*
 * Draws one file row in a lazy list; tapping it opens that file in the session, then calls onOpen.
 * A star marks the session's main file, and the selected file is shown in the primary color and
 * semibold.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class FileListItemContent(private val items: List<String>, private val session: ProjectSession, private val onOpen: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val f = items[index]
        val sel = f == session.selected
        Row(
            Modifier.fillMaxWidth()
                .clickable { session.open(f); onOpen() }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                (if (f == session.main) "★ " else "") + f,
                modifier = Modifier.weight(1f),
                color = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.MiddleEllipsis,
                softWrap = false, maxLines = 1,
            )
            // The dirty dot appears only on the selected row.
            if (sel && session.dirty)
                Text("●", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
