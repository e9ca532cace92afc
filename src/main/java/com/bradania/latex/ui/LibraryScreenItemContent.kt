package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradania.latex.core.Project
import com.bradania.latex.core.Texts

@PublishedApi
internal class LibraryScreenItemContent(
    private val items: List<Project>,
    private val onOpen: (Project) -> Unit,
    private val coediting: Coediting,
    private val texts: Texts,
    private val alerts: CitationAlertsModel,
    private val model: AppModel,
    private val deleting: MutableState<Project?>,
) {
    @Suppress("FunctionName")
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within items, or this lookup throws.
        val project = items[index]
        // Keyed on onOpen and project, so the click lambda is rebuilt only when either changes.
        val openItem = remember(onOpen, project) { { onOpen(project) } }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = openItem)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the text column take the leftover width, keeping the delete button at
            // the row's end.
            Column(Modifier.weight(1f)) {
                Text(project.name, style = MaterialTheme.typography.bodyLarge)
                if (coediting.isShared(project.dir)) Text(
                    texts.coedit,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (alerts.marks(project)) Text(
                    texts.refsAlertMark,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The directory path is shown only for projects outside the library.
                if (!inLibrary(model, project)) Text(
                    project.dir.path,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only marks the project in deleting; nothing is removed here.
            val onDelete = remember(project) { { deleting.value = project } }
            TextButton(onDelete) { Text(texts.delete) }
        }
        // Drawn after every row, including the last one.
        HorizontalDivider()
    }
}
