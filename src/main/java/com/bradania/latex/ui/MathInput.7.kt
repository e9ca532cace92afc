package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Texts

// Shows the install, download progress, installed and failure states of the math model.
@Composable
fun MathModelControls(reader: MathReader) {
    val texts = LocalTexts.current
    // Reads reader.model once and binds it, so each branch sees one snapshot and can use its
    // fields, such as progress and detail.
    when (val model = reader.model) {
        MathReader.ModelState.Absent -> OutlinedButton(onClick = reader::install) {
            Text(texts.mathDownload)
        }
        is MathReader.ModelState.Downloading -> Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight gives the text and bar whatever width remains, so the stop button keeps its
            // natural size.
            Column(Modifier.weight(1f)) {
                Text(texts.mathDownloading, style = MaterialTheme.typography.bodySmall)
                // The indicator takes a Float, expected from 0 to 1, so model.progress is
                // converted here.
                LinearProgressIndicator(
                    progress = { model.progress.toFloat() },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            TextButton(onClick = reader::cancelDownload) { Text(texts.mathStopDownload) }
        }
        MathReader.ModelState.Installed -> Text(
            texts.mathDownloaded,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        is MathReader.ModelState.Failed -> Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                texts.mathDownloadFailed(model.detail),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            // Retry uses the same install action as the Absent state.
            OutlinedButton(onClick = reader::install) { Text(texts.mathDownload) }
        }
    }
}
