package com.bradania.latex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.bradania.latex.core.FigureInsert
import com.bradania.latex.core.Tabular
import com.bradania.latex.core.Texts

@Composable
fun FigureDialog(
    session: ProjectSession,
    onDone: () -> Unit,
    onPickImage: (onPicked: (name: String, bytes: ByteArray) -> Unit) -> Unit,
) {
    val texts = LocalTexts.current
    var image by remember { mutableStateOf<Pair<String, ByteArray>?>(null) }
    var error by remember { mutableStateOf("") }
    var placement by remember { mutableStateOf("htbp") }
    var caption by remember { mutableStateOf("") }
    var width by remember { mutableStateOf("0.8\\linewidth") }
    // Checked once when the dialog opens, so packages added while it is open are not seen.
    val lacksGraphicx = remember { lacks(session, "graphicx") }
    var addGraphicx by remember { mutableStateOf(true) }
    val path = image?.first
    fun confirm() {
        // Confirming does nothing until an image has been picked.
        val (_, bytes) = image ?: return
        if (path == null) return
        // The file is written before any text is inserted, so a failed write leaves the document
        // unchanged and keeps the dialog open with the error shown.
        if (runCatching { session.addFile(path, bytes) }.exceptionOrNull() != null) {
            error = texts.figureFailed
            return
        }
        insertBlock(session) {
            // A blank width falls back to the same default the field starts with.
            FigureInsert.environment(path, placement, caption, width.ifBlank { "0.8\\linewidth" }, it)
        }
        // The package is only added when the project lacks it and the user kept the option on.
        if (lacksGraphicx && addGraphicx) addPackage(session, "graphicx")
        onDone()
    }
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { TextButton(onClick = ::confirm) { Text(texts.insert) } },
        dismissButton = { TextButton(onClick = onDone) { Text(texts.cancel) } },
        title = { Text(texts.insertFigure) },
        text = {
            Column {
                // A new pick replaces any earlier image.
                TextButton(onClick = { onPickImage { name, bytes -> image = name to bytes } }) {
                    Text(image?.first ?: texts.pickImage, maxLines = 1)
                }
                OutlinedTextField(placement, { placement = it }, singleLine = true,
                    label = { Text(texts.placement) })
                OutlinedTextField(caption, { caption = it }, singleLine = true,
                    label = { Text(texts.caption) })
                OutlinedTextField(width, { width = it }, singleLine = true,
                    label = { Text(texts.width) })
                if (lacksGraphicx) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(addGraphicx, { addGraphicx = it })
                        Text(texts.graphicxNote)
                    }
                }
                if (error.isNotEmpty()) Text(error)
            }
        },
    )
}

/**
 * Dialog that inserts a new table, or edits the one described by [found] when it is given.
 */
@Composable
fun TableDialog(session: ProjectSession, found: Tabular.Found?, onDismiss: () -> Unit) {
    val texts = LocalTexts.current
    // Starts from the found table or an empty one; later changes to found are ignored.
    val table = remember { mutableStateOf(found?.table ?: Tabular.empty()) }
    val at = remember { mutableStateOf(0 to 0) }
    // A table found inside another float can be shown but not confirmed.
    val confirmable = found == null || !found.inOtherFloat
    val wide = remember { mutableStateOf(true) }
    // Checked once when the dialog opens, like the graphicx check above.
    val booktabs = remember { lacks(session, "booktabs") }
    // Recomputed on every recomposition, so it follows the edited table and turns on only when
    // that table requires a package and the project lacks booktabs.
    val needsBooktabs = tableValue(table).requiredPackage != null && booktabs
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            tableConfirmButton(confirmable, found, session, needsBooktabs, onDismiss, table, wide, texts)
        },
        dismissButton = { tableDismissButton(onDismiss, texts) },
        title = { Text(if (found != null) texts.editTable else texts.insertTable) },
        text = { tableBody(texts, confirmable, needsBooktabs, table, at, wide) },
    )
}

private fun tableValue(state: MutableState<Tabular>): Tabular = state.value

private fun tablePosition(state: MutableState<Pair<Int, Int>>): Pair<Int, Int> = state.value

private fun tableFlagOf(state: MutableState<Boolean>): Boolean = state.value

private fun setTableFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
