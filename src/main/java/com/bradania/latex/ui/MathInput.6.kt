package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.FormulaInsertion
import com.bradania.latex.core.MathEngine
import com.bradania.latex.core.MathInput
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope

/** The math input dialog's scrollable body: the input area, the read button, the model card, errors and the result. */
@Composable
internal fun MathInputDialogBody(
    engines: List<MathEngine>,
    kind: MathInput.Kind,
    strokes: SnapshotStateList<List<Offset>>,
    source: MathSource,
    scale: Float,
    texts: Texts,
    drawing: MutableState<Boolean>,
    selection: MutableState<PixelRect>,
    busy: MutableState<Boolean>,
    reader: MathReader,
    scope: CoroutineScope,
    showModel: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    attachPicture: MutableState<Boolean>,
    problems: MutableState<List<String>>,
    latex: MutableState<String>,
    model: AppModel,
    mode: FormulaInsertion.Mode?,
    resultExpanded: MutableState<Boolean>,
) {
    // Width is capped at 640 dp, and the body scrolls so a long result stays reachable.
    Column(
        modifier = Modifier.widthIn(max = 640.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        inputArea(source, strokes, scale, texts, drawing, selection)
        // Reading is allowed only when idle and at least one engine exists. Every input kind
        // except IMAGE also needs at least one stroke, so an empty drawing cannot be sent.
        Button(
            onClick = remember(engines) {
                {
                    // Reading uses the first available engine.
                    val engine = engines.firstOrNull()
                    // With no engine the click does nothing; the button is disabled in that case
                    // anyway.
                    if (engine != null) {
                        read(
                            reader, scope, source, strokes, scale, selection, showModel, busy, errorMessage,
                            attachPicture, texts, problems, latex, model, engine,
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && engines.isNotEmpty() &&
                (kind == MathInput.Kind.IMAGE || strokes.isNotEmpty()),
        ) {
            BusyLabel(busy.value, texts.mathReadButton)
        }
        if (showModel.value) {
            modelCard(texts, reader)
        }
        errorMessage.value?.let { message ->
            Text(
                message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The result section shows if either the formula or the problem list is non-empty, so
        // problems still appear when the LaTeX is empty.
        if (latex.value.isNotEmpty() || problems.value.isNotEmpty()) {
            result(
                model, mode, engines, latex, texts, problems, resultExpanded, attachPicture, busy, source, scale,
                reader, scope, strokes, selection, showModel, errorMessage,
            )
        }
    }
}

/** Inserts the trimmed formula into the session and closes the dialog. */
@Composable
internal fun MathInputDialogConfirm(
    session: ProjectSession,
    onDismiss: () -> Unit,
    latex: MutableState<String>,
    mode: FormulaInsertion.Mode?,
    selectedMode: MutableState<FormulaInsertion.Mode>,
    texts: Texts,
) {
    TextButton(
        onClick = remember(session, onDismiss) {
            {
                // A null mode means no insertion mode applies, so the chosen mode is ignored and
                // null reaches the snippet.
                val insertMode = if (mode == null) null else selectedMode.value
                // The button is enabled only for non-blank text, so the snippet is never built
                // from a blank formula. Trimming drops surrounding whitespace.
                val snippet = FormulaInsertion.snippet(latex.value.trim(), insertMode)
                // Display formulas go in as an indented block, everything else at the cursor.
                if (insertMode == FormulaInsertion.Mode.DISPLAY) {
                    insertBlock(session) { snippet.indented(it).text }
                } else {
                    session.insertAtCursor(snippet.text)
                }
                // The dialog closes only after the text has been inserted.
                onDismiss()
            }
        },
        enabled = latex.value.isNotBlank(),
    ) {
        Text(texts.insert)
    }
}

@Composable
internal fun MathInputDialogDismiss(onDismiss: () -> Unit, texts: Texts) {
    TextButton(onClick = onDismiss) {
        Text(texts.close)
    }
}
