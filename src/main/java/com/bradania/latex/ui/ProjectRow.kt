package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradania.latex.core.Project
import com.bradania.latex.core.Texts

/** One project of the library: opens on tap, with its marks and a delete button. */
@Composable
fun ProjectRow(
    project: Project,
    model: AppModel,
    coediting: Coediting,
    alerts: CitationAlertsModel,
    texts: Texts,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)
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
            if (!model.inLibrary(project)) Text(
                project.dir.path,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Only asks for the removal; nothing is removed here.
        TextButton(onRemove) { Text(texts.delete) }
    }
    // Drawn after every row, including the last one.
    HorizontalDivider()
}
