/*
 * Shows a dialog that inserts an image file as a LaTeX figure. A picked image passes through
 * onFigurePicked, which either holds its name and bytes or sets a problem message. The Insert
 * button needs both a held image and a non-null compilerLine. onInsert then builds an
 * \includegraphics line and passes it, with the bytes, to onSourceInsert. Each saved state is
 * keyed on session, so switching sessions starts a fresh dialog.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.FigureInsert
import com.bradania.latex.core.Texts

@Composable
internal fun FigureDialog(
    texts: Texts,
    session: ProjectSession,
    platform: Platform,
    onDone: () -> Unit,
    compilerLine: String?,
) {
    // Kept as a MutableState, not just delegated, so that onFigurePicked can write it; figure is
    // the read-only view used for display and the enabled check.
    val figureState = rememberSaveable(session) { mutableStateOf<Pair<String, ByteArray>?>(null) }
    val figure by figureState
    var captionText by rememberSaveable(session) { mutableStateOf("") }
    var widthText by rememberSaveable(session) { mutableStateOf("") }
    var labelText by rememberSaveable(session) { mutableStateOf("") }
    // Passed as an object to both onFigurePicked and onInsert so that either can set or clear the
    // message shown by ProblemText.
    val problemState = rememberSaveable(session) { mutableStateOf<String?>(null) }
    val problem by problemState
    // A picked image goes through onFigurePicked, which checks its format and sets the figure.
    val imageSources = platform.rememberImagePickers { name, bytes ->
        onFigurePicked(texts, figureState, problemState, name, bytes)
    }
    // Defaults to true and is passed to onInsert even when the checkbox is hidden in draft
    // sessions.
    var includeGraphicx by rememberSaveable(session) { mutableStateOf(true) }
    // Decides both whether the preamble option is offered and how the figure is inserted.
    val build = !session.draft
    DialogSkeleton(
        title = { Text(texts.insertFigure) },
        onDismiss = onDone,
        actions = {
            TextButton(
                enabled = figure != null && compilerLine != null,
                onClick = { onInsert(compilerLine, session, build, onDone,
                    figure, texts, captionText, widthText, labelText, problemState, includeGraphicx) },
            ) { Text(texts.insert) }
        },
    ) {
        Column(
            Modifier.widthIn(max = 520.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Adds one button per picker the platform returns; any kind other than PHOTOS is
                // labelled as coming from files.
                imageSources.forEach { source ->
                    OutlinedButton(onClick = source.pick) {
                        Text(if (source.kind == ImageSource.Kind.PHOTOS) texts.fromPhotos
                            else texts.fromFiles)
                    }
                }
            }
            compilerLine?.let { Footer(texts.figureCopiesTo(ltr(it))) }
            OutlinedTextField(
                value = captionText,
                onValueChange = { captionText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(texts.caption) },
            )
            LatexField(labelText, texts.label) { labelText = it }
            LatexField(widthText, texts.figureWidth) { widthText = it }
            if (build) {
                CheckRow(texts.addToPreamble(ltr("\\usepackage{graphicx}")),
                    includeGraphicx) { includeGraphicx = it }
            }
            ProblemText(problem)
        }
    }
}

private fun onFigurePicked(texts: Texts, figure: MutableState<Pair<String, ByteArray>?>,
                           problem: MutableState<String?>,
                           name: String, bytes: ByteArray) {
    // For example, "Plot.PNG" gives "png" and "a.tar.gz" gives "gz", while a name with no dot
    // gives an empty format.
    val format = name.substringAfterLast('.', "").lowercase()
    // A rejected pick leaves any earlier accepted figure in place, while an accepted pick clears
    // the old message.
    if (format !in FigureInsert.formats) problem.value = texts.figureFormats
    else { figure.value = name to bytes; problem.value = null }
}

/** Inserts \includegraphics{compiler-line}. */
private fun onInsert(compilerLine: String?, session: ProjectSession, build: Boolean,
                     onDone: () -> Unit,
                     figure: Pair<String, ByteArray>?, texts: Texts,
                     captionText: String, widthText: String, labelText: String,
                     problem: MutableState<String?>, includeGraphicx: Boolean) {
    val (name, bytes) = figure ?: return
    if (compilerLine == null) return
    // For example, "0.8\linewidth" becomes "[width=0.8\linewidth]" and blank input adds no option;
    // the text is inserted as typed.
    val options = widthText.trim().let { if (it.isEmpty()) "" else "[width=$it]" }
    val body = "\n\\includegraphics$options{$compilerLine}"
    // onDone is not called here; it is passed on as done, together with problem, and the picked
    // name goes in as a one-element set.
    onSourceInsert(session, build, setOf(name), body,
        FigureInsert.include(captionText, labelText, includeGraphicx),
        bytes, done = onDone, texts = texts, problem = problem)
}
