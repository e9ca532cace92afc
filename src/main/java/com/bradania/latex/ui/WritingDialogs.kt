package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import com.bradania.latex.core.FigureInsert
import com.bradania.latex.core.Preamble
import com.bradania.latex.core.Snippet
import com.bradania.latex.core.TeXSource
import com.bradania.latex.core.Texts

/** Inserts [latex] as an indented block at the cursor, on lines of their own, and puts the
 * cursor at the end of the inserted block. */
fun ProjectSession.insertBlock(latex: (String) -> String) {
  val text = editor.text
  // Clamps a selection start that lies outside the text to the range 0 to text length.
  val at = editor.selection.start.coerceIn(0, text.length)
  val indent = Snippet.indentation(text, at)
  // With only whitespace before the cursor, the block starts in place with no extra line break.
  val onOwnLine = text.substring(TeXSource.lineStart(text, at), at).isBlank()
  val prefix = if (onOwnLine) "" else "\n" + indent
  // Code after the cursor on the same line is moved to a new line at the same indent. With "a|b"
  // indented two spaces, the result is "a", the block, then "  b".
  val followedByCode = text.substring(at, TeXSource.lineEnd(text, at)).isNotBlank()
  val suffix = if (followedByCode) "\n" + indent else ""
  val block = prefix + latex(indent)
  // The cursor offset is block.length, which leaves out the suffix, so the cursor lands at the end
  // of the block and not on the pushed-down code after it.
  replace(at, at, block + suffix, cursor = block.length)
}

// --- Packages and figures ---------------------------------------------------------------------

/** Whether the main file's preamble does not load [name]. False with no main file chosen. */
private fun ProjectSession.lacks(name: String): Boolean =
  main?.let { text(it)?.let { source -> !Preamble.loads(source, name) } } == true

/** Adds [name] as a package to the main file's preamble. */
private fun ProjectSession.addPackage(name: String) =
  main?.let { file -> change(file) { source -> Preamble.adding(source, name) } } ?: Unit

/**
 * The whole row toggles the box, and the Checkbox keeps its own handler, so tapping either one
 * works.
 */
@Composable private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
  Row(
    Modifier.fillMaxWidth().clickable { onChange(!checked) },
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Checkbox(checked, onChange)
    Text(label, style = MaterialTheme.typography.bodyMedium)
  }

/** A single-line LaTeX source field in monospace type, pinned left-to-right. */
@Composable private fun LatexField(value: String, label: String, onChange: (String) -> Unit) =
  OutlinedTextField(
    value,
    onChange,
    label = { Text(label) },
    textStyle = MaterialTheme.typography.bodyMedium.copy(
      fontFamily = FontFamily.Monospace,
      textDirection = TextDirection.Ltr,
    ),
    modifier = Modifier.fillMaxWidth(),
    singleLine = true,
  )

/**
 * Inserts a figure block for an image the user picks.
 */
@Composable
fun FigureDialog(session: ProjectSession, model: AppModel, onDismiss: () -> Unit) {
  val texts = LocalTexts.current
  val picked = remember { mutableStateOf<Pair<String, ByteArray>?>(null) }
  // The picked file's bytes.
  val pickedBytes = remember { mutableStateOf<ByteArray?>(null) }
  // Keyed on texts, so the pickers get the same callback across recompositions until texts
  // changes.
  val onPickedFile = remember(texts) {
    { name: String, bytes: ByteArray -> onFigurePicked(texts, picked, pickedBytes, name, bytes) }
  }
  val platform = model.platform
  val pickers = platform.rememberImagePickers(onPickedFile)

  // Where the picked image goes among the project's files.
  val pick = figurePick(picked)
  // Uses the project's file set as it stands when the pick changes. Files added later are not
  // seen.
  val imageName = remember(pick) { pick?.let { FigureInsert.destination(it.first, session.allFiles.toSet()) } }
  val imagePath = remember { mutableStateOf("") }
  // The label follows the image name and starts over whenever it changes.
  val label = remember(imageName) { mutableStateOf(imageName?.let(FigureInsert::label).orEmpty()) }
  // The Kotlin escape yields the LaTeX width 0.8\linewidth.
  val width = remember { mutableStateOf("0.8\\linewidth") }
  // Checked once, when the dialog is first composed.
  val needGraphicx = remember { session.lacks("graphicx") }
  val centered = remember { mutableStateOf(true) }

  AlertDialog(
    onDismissRequest = onDismiss,
    title = { figureTitle(texts) },
    text = {
      figureBody(
        imageName, texts, label, needGraphicx, pickers, imagePath, width,
        centered, pickedBytes,
      )
    },
    confirmButton = {
      figureConfirm(
                imageName,session,texts,label,onDismiss,picked,needGraphicx,pickedBytes,imagePath,width,centered,
            )
    },
    dismissButton = { figureCancel(onDismiss, texts) },
  )
}

/** The picked image, if any. */
private fun figurePick(picked: MutableState<Pair<String, ByteArray>?>) = picked.value

/** Stores a picked image under a cleaned file name, along with its bytes. */
private fun onFigurePicked(
  texts: com.bradania.latex.core.Texts,
  picked: MutableState<Pair<String, ByteArray>?>,
  pickedBytes: MutableState<ByteArray?>,
  name: String,
  bytes: ByteArray,
) {
  val clean = texts.fileName(name)
  // A new pick changes imageName, which recomputes the destination and resets the label.
  picked.value = clean to bytes
  pickedBytes.value = bytes
}

@Composable private fun figureCancel(onDismiss: () -> Unit, texts: Texts) =
  TextButton(onDismiss) { Text(texts.cancel) }

@Composable private fun figureTitle(texts: Texts) = Text(texts.dialogInsertFigure)
