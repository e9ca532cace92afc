package com.bradania.latex.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.AppLanguage
import com.bradania.latex.core.FigureInsert
import com.bradania.latex.core.Preamble
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectTemplate
import com.bradania.latex.core.ProjectTemplates
import com.bradania.latex.core.Snippet
import com.bradania.latex.core.Tabular
import com.bradania.latex.core.TeXSource
import com.bradania.latex.core.Texts
import com.bradania.latex.core.WordCount
import java.text.NumberFormat
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
  // Why the last pick or insert failed, or null.
  val problem = remember { mutableStateOf<String?>(null) }
  // Keyed on texts, so the pickers get the same callback across recompositions until texts
  // changes.
  val onPickedFile = remember(texts) {
    { name: String, bytes: ByteArray -> onFigurePicked(texts, picked, pickedBytes, problem, name, bytes) }
  }
  val platform = model.platform
  val pickers = platform.rememberImagePickers(onPickedFile)

  // Where the picked image goes among the project's files.
  val pick = figurePick(picked)
  // Uses the project's file set as it stands when the pick changes. Files added later are not
  // seen.
  val imageName = remember(pick) { pick?.let { FigureInsert.destination(it.first, session.allFiles.toSet()) } }
  val caption = remember { mutableStateOf("") }
  // The label follows the image name and starts over whenever it changes.
  val label = remember(imageName) { mutableStateOf(imageName?.let(FigureInsert::label).orEmpty()) }
  // The Kotlin escape yields the LaTeX width 0.8\linewidth.
  val width = remember { mutableStateOf("0.8\\linewidth") }
  // Checked once, when the dialog is first composed.
  val needGraphicx = remember { session.lacks("graphicx") }
  // Whether to add graphicx to the preamble, offered only when it is missing.
  val addGraphicx = remember { mutableStateOf(true) }

  AlertDialog(
    onDismissRequest = onDismiss,
    title = { figureTitle(texts) },
    text = {
      figureBody(
        imageName, texts, label, needGraphicx, pickers, caption, width,
        addGraphicx, problem,
      )
    },
    confirmButton = {
      figureConfirm(
                imageName,session,texts,label,onDismiss,needGraphicx,pickedBytes,caption,width,addGraphicx,problem,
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
  problem: MutableState<String?>,
  name: String,
  bytes: ByteArray,
) {
  // FigureInsert.destination cleans the stem; only the format is checked here. On rejection only
  // the message changes, so an earlier accepted figure stays selected.
  if (name.substringAfterLast('.', "").lowercase() !in FigureInsert.formats) {
    problem.value = texts.figureFormats
    return
  }
  problem.value = null
  // A new pick changes imageName, which recomputes the destination and resets the label.
  picked.value = name to bytes
  pickedBytes.value = bytes
}

@Composable private fun figureCancel(onDismiss: () -> Unit, texts: Texts) =
  TextButton(onDismiss) { Text(texts.cancel) }

@Composable private fun figureTitle(texts: Texts) = Text(texts.dialogInsertFigure)

/**
 * Writes the picked image into the project, then inserts its figure block at the cursor and, when
 * [graphicx] is set, adds graphicx to the preamble. False, with nothing inserted, when the image
 * could not be written.
 */
internal fun ProjectSession.addFigure(
    path: String, bytes: ByteArray, caption: String, label: String, width: String, graphicx: Boolean,
): Boolean {
        // The file is written before any text is inserted, so a failed write leaves the document
        // unchanged and keeps the dialog open with the error shown.
        if (runCatching { addFile(path, bytes) }.exceptionOrNull() != null) return false
        insertBlock {
            // A blank width falls back to the same default the field starts with.
            FigureInsert.environment(path, caption, label, width.ifBlank { FigureInsert.WIDTH }, it)
        }
        // The package is only added when the project lacks it and the user kept the option on.
        if (graphicx) addPackage("graphicx")
        return true
}

@Composable
private fun figureBody(
    imageName: String?,
    texts: Texts,
    label: MutableState<String>,
    lacksGraphicx: Boolean,
    pickers: List<ImageSource>,
    caption: MutableState<String>,
    width: MutableState<String>,
    addGraphicx: MutableState<Boolean>,
    error: MutableState<String?>,
) {
            Column {
                // A new pick replaces any earlier image. Every kind other than PHOTOS is
                // labelled as files.
                Row {
                    pickers.forEach { source ->
                        TextButton(onClick = source.pick) {
                            Text(if (source.kind == ImageSource.Kind.PHOTOS) texts.fromPhotos else texts.fromFiles)
                        }
                    }
                }
                imageName?.let { Text(it.ltr(), maxLines = 1) }
                OutlinedTextField(caption.value, { caption.value = it }, singleLine = true,
                    label = { Text(texts.caption) })
                LatexField(label.value, texts.label) { label.value = it }
                LatexField(width.value, texts.figureWidth) { width.value = it }
                if (lacksGraphicx) {
                    CheckRow(texts.addToPreamble("\\usepackage{graphicx}".ltr()), addGraphicx.value) { addGraphicx.value = it }
                }
                ProblemText(error.value)
            }
}

@Composable
private fun figureConfirm(
    path: String?,
    session: ProjectSession,
    texts: Texts,
    label: MutableState<String>,
    onDone: () -> Unit,
    lacksGraphicx: Boolean,
    pickedBytes: MutableState<ByteArray?>,
    caption: MutableState<String>,
    width: MutableState<String>,
    addGraphicx: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    fun confirm() {
        // Confirming does nothing until an image has been picked.
        val bytes = pickedBytes.value ?: return
        if (path == null) return
        if (!session.addFigure(path, bytes, caption.value, label.value, width.value, lacksGraphicx && addGraphicx.value)) {
            error.value = texts.figureFailed
            return
        }
        onDone()
    }
    TextButton(onClick = ::confirm, enabled = path != null) { Text(texts.insert) }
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
    // A table found inside another float can be edited, but may not become a float itself.
    val floatAllowed = found == null || !found.inOtherFloat
    val addBooktabs = remember { mutableStateOf(true) }
    // Checked once when the dialog opens, like the graphicx check above.
    val lacksBooktabs = remember { session.lacks("booktabs") }
    // Recomputed on every recomposition, so it follows the edited table and turns on only when
    // that table requires a package and the project lacks booktabs.
    val needsBooktabs = tableValue(table).requiredPackage != null && lacksBooktabs
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            tableConfirmButton(floatAllowed, found, session, needsBooktabs, onDismiss, table, addBooktabs, texts)
        },
        dismissButton = { cancelButton(onDismiss, texts) },
        title = { Text(if (found != null) texts.editTable else texts.insertTable) },
        text = { TableDialogContent(texts, floatAllowed, needsBooktabs, table, at, addBooktabs) },
    )
}

private fun tableValue(state: MutableState<Tabular>): Tabular = state.value

private fun tablePosition(state: MutableState<Pair<Int, Int>>): Pair<Int, Int> = state.value

private fun tableFlagOf(state: MutableState<Boolean>): Boolean = state.value

private fun setTableFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setTableValue(state: MutableState<Tabular>, tabular: Tabular) { state.value = tabular }

// Body of the table dialog. It lays out the alignment chips,
// the cell grid, the row and column buttons, the rule choices and the
// booktabs, vertical line, float, caption, label and preamble options.
// Members used here and declared elsewhere:
//   fun tableValue(state: MutableState<Tabular>): Tabular
//   fun setTableValue(state: MutableState<Tabular>, tabular: Tabular)
//   fun tablePosition(state: MutableState<Pair<Int, Int>>): Pair<Int, Int>
//   fun setSelectedCell(state: MutableState<Pair<Int, Int>>, pair: Pair<Int, Int>)
//   fun tableFlagOf(state: MutableState<Boolean>): Boolean
//   fun setTableFlag(state: MutableState<Boolean>, value: Boolean)
//   fun alignColumn(column: Int, align: Tabular.Align, tableState: MutableState<Tabular>, currentCell: MutableState<Pair<Int, Int>>)
//   fun setRules(rules: Tabular.Rules, tableState: MutableState<Tabular>)
//   fun setCellText(row: Int, column: Int, tableState: MutableState<Tabular>, text: String)
//   fun Texts.alignment(align: Tabular.Align): String
//   fun Cell(value: String, selected: Boolean, onFocus: () -> Unit, onChange: (String) -> Unit)
//   fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit)
//   fun LatexField(value: String, label: String, onChange: (String) -> Unit)
//   fun Footer(text: String)
//   fun String.ltr(): String
@Composable
fun TableDialogContent(
    texts: Texts,
    showFloat: Boolean,
    showBooktabsPreamble: Boolean,
    tabularState: MutableState<Tabular>,
    cellSelection: MutableState<Pair<Int, Int>>,
    preambleState: MutableState<Boolean>,
) {
    // The width is capped at 640 dp. The body scrolls vertically when the options exceed the
    // dialog height.
    Column(
        modifier = Modifier.widthIn(max = 640.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The grid is always laid out left to right.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // Wide tables scroll sideways instead of shrinking cells. The scroll sits inside the
            // left-to-right provider, so column order never mirrors.
            Column(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // There is one alignment chip per column. The highlighted chip follows the
                    // column of the selected cell, the second element of the selection pair.
                    tableValue(tabularState).alignments.forEachIndexed { col, align ->
                        FilterChip(
                            modifier = Modifier.width(110.dp),
                            selected = col == tablePosition(cellSelection).second,
                            onClick = { alignColumn(col, align, tabularState, cellSelection) },
                            label = { Text(texts.alignment(align)) },
                        )
                    }
                }
                // Cells are laid out row by row. The selection pair holds the row first and the
                // column second.
                tableValue(tabularState).cells.forEachIndexed { row, cells ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        cells.forEachIndexed { col, value ->
                            Cell(
                                value = value,
                                selected = tablePosition(cellSelection) == (row to col),
                                onFocus = { setSelectedCell(cellSelection, row to col) },
                                onChange = { text -> setCellText(row, col, tabularState, text) },
                            )
                        }
                    }
                }
            }
        }
        Footer(texts.tableCellsHint)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A new row goes directly below the selected row, and the selection follows it while
            // keeping its column. For example, (0, 2) inserts at row 1 and selects (1, 2).
            TextButton(onClick = {
                setTableValue(tabularState, tableValue(tabularState).insertRow(tablePosition(cellSelection).first + 1))
                setSelectedCell(cellSelection,
                    (tablePosition(cellSelection).first + 1) to tablePosition(cellSelection).second)
            }) { Text(texts.tableAddRow) }
            // A new column goes right of the selected column, and the selection moves onto it
            // while keeping its row. For example, (1, 0) inserts at column 1 and selects (1, 1).
            TextButton(onClick = {
                setTableValue(tabularState, tableValue(tabularState).insertColumn(tablePosition(cellSelection).second + 1))
                setSelectedCell(cellSelection,
                    tablePosition(cellSelection).first to (tablePosition(cellSelection).second + 1))
            }) { Text(texts.tableAddColumn) }
            // The button is disabled at one row, so removal never leaves the table without rows.
            // setTableValue runs before the clamp, so the clamp reads the new row count. For example,
            // with 3 rows and row 2 selected, removal leaves 2 rows and the selection moves to row
            // 1.
            TextButton(
                enabled = tableValue(tabularState).rows > 1,
                onClick = {
                    setTableValue(tabularState, tableValue(tabularState).removeRow(tablePosition(cellSelection).first))
                    setSelectedCell(cellSelection,
                        tablePosition(cellSelection).first.coerceAtMost(tableValue(tabularState).rows - 1)
                            to tablePosition(cellSelection).second)
                },
            ) { Text(texts.tableRemoveRow) }
            // The button is disabled at one column, so the grid always keeps a column. The clamp
            // reads the column count after removal: with 4 columns and column 3 selected, the
            // selection becomes column 2.
            TextButton(
                enabled = tableValue(tabularState).columns > 1,
                onClick = {
                    setTableValue(tabularState, tableValue(tabularState).removeColumn(tablePosition(cellSelection).second))
                    setSelectedCell(cellSelection,
                        tablePosition(cellSelection).first
                            to tablePosition(cellSelection).second.coerceAtMost(tableValue(tabularState).columns - 1))
                },
            ) { Text(texts.tableRemoveColumn) }
        }

        // Rule presets.
        Text(texts.tableRules, style = MaterialTheme.typography.titleSmall)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf(
                Tabular.Rules.NONE to texts.rulesNone,
                Tabular.Rules.HEADER to texts.rulesHeader,
                Tabular.Rules.ALL to texts.rulesAll,
            ).forEach { (rules, label) ->
                FilterChip(
                    selected = tableValue(tabularState).preset == rules,
                    onClick = { setRules(rules, tabularState) },
                    label = { Text(label) },
                )
            }
        }

        CheckRow(texts.tableBooktabs, tableValue(tabularState).booktabs) {
            setTableValue(tabularState, tableValue(tabularState).copy(booktabs = it))
        }
        CheckRow(texts.tableVerticalLines, tableValue(tabularState).verticalLines) {
            setTableValue(tabularState, tableValue(tabularState).copy(verticalLines = it))
        }
        if (showFloat) {
            CheckRow(texts.tableFloat, tableValue(tabularState).float) {
                setTableValue(tabularState, tableValue(tabularState).copy(float = it))
            }
        }

        // Caption and label are shown only for a floating table.
        if (tableValue(tabularState).float) {
            OutlinedTextField(
                value = tableValue(tabularState).caption,
                onValueChange = { setTableValue(tabularState, tableValue(tabularState).copy(caption = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(texts.caption) },
            )
            LatexField(tableValue(tabularState).label, texts.label) {
                setTableValue(tabularState, tableValue(tabularState).copy(label = it))
            }
        }

        if (showBooktabsPreamble) {
            // The preamble choice lives in its own state, not in Tabular, so it stays apart from
            // the table value.
            CheckRow(texts.addToPreamble("\\usepackage{booktabs}".ltr()), tableFlagOf(preambleState)) {
                setTableFlag(preambleState, it)
            }
        }
    }
}

// ----------------------------------------------------------------------------
// Tables - a grid of cells with alignment per column.

private fun alignColumn(
    column: Int,
    align: Tabular.Align,
    tableState: MutableState<Tabular>,
    currentCell: MutableState<Pair<Int, Int>>
) {
    val tabular = tableState.value
    val order = Tabular.Align.entries
    // Steps to the entry after align in declaration order and wraps at the end: with LEFT, CENTER,
    // RIGHT, RIGHT (ordinal 2) becomes (2 + 1) % 3 = 0, LEFT.
    tableState.value = tabular.align(column, order[(align.ordinal + 1) % order.size])
    // Keep the selected row, move the selection to the aligned column.
    currentCell.value = currentCell.value.first to column
}

private fun setCellText(
    row: Int,
    column: Int,
    tableState: MutableState<Tabular>,
    text: String
) {
    val tabular = tableState.value
    tableState.value = tabular.cell(row, column, text)
}

private fun setRules(
    rules: Tabular.Rules,
    tableState: MutableState<Tabular>
) {
    val tabular = tableState.value
    tableState.value = tabular.withRules(rules)
}

@Composable
private fun tableConfirmButton(
    floating: Boolean,
    existing: Tabular.Found?,
    session: ProjectSession,
    needBooktabs: Boolean,
    onDismiss: () -> Unit,
    tableState: MutableState<Tabular>,
    useBooktabs: MutableState<Boolean>,
    t: Texts
) {
    // tableState and useBooktabs are read through .value when clicked, so they need no key; only
    // the captured plain values rebuild the handler.
    val confirm = remember(floating, existing, session, needBooktabs, onDismiss) {
        {
            session.putTable(tableState.value, existing, floating, needBooktabs && useBooktabs.value)
            onDismiss()
        }
    }
    TextButton(onClick = confirm) { Text(if (existing != null) t.replace else t.insert) }
}

/**
 * Writes [table] over [existing], or inserts it at the cursor when there is none, and adds booktabs
 * to the preamble when [booktabs] is set.
 */
internal fun ProjectSession.putTable(table: Tabular, existing: Tabular.Found?, floating: Boolean, booktabs: Boolean) {
            // The float is kept only where the caller allows one.
            val tabular = table.copy(float = table.float && floating)
            if (existing != null) {
                // Indentation is measured at the block's start in the current text, so the
                // rewritten block lines up with the one it replaces.
                replace(existing.start, existing.end, tabular.latex(Snippet.indentation(editor.text, existing.start)))
            } else {
                insertBlock { tabular.latex(it) }
            }
            // The package is added only when the table needs it and the user kept the option on.
            if (booktabs) addPackage("booktabs")
}

@Composable
private fun cancelButton(onDismiss: () -> Unit, t: Texts) {
    TextButton(onClick = onDismiss) { Text(t.cancel) }
}

private fun Texts.alignment(align: Tabular.Align): String =
    when (align) {
        Tabular.Align.LEFT -> alignLeft
        Tabular.Align.CENTER -> alignCenter
        Tabular.Align.RIGHT -> alignRight
    }

@Composable
private fun Cell(value: String, selected: Boolean, onFocus: () -> Unit, onChange: (String) -> Unit) {
    // Selection shows as the primary color and a 2 dp border instead of 1 dp.
    val accent = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
    Surface(
        modifier = Modifier.width(110.dp),
        shape = RoundedCornerShape(6.dp),
        border = BorderStroke(if (selected) 2.dp else 1.dp, accent)
    ) {
        BasicTextField(
            value = value,
            onValueChange = onChange,
            textStyle = TextStyle(
                color = MaterialTheme.colorScheme.onSurface,
                fontFamily = FontFamily.Monospace,
                textDirection = TextDirection.ContentOrLtr
            ),
            singleLine = true,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 8.dp)
                .onFocusChanged { if (it.isFocused) onFocus() }
        )
    }
}

@Composable
fun WordCountDialog(session: ProjectSession, onDismiss: () -> Unit) {
    val texts = LocalTexts.current
    // Per-file counts are computed off the main thread; null while still counting.
    val counts by produceState<List<Pair<String, WordCount>>?>(null) {
        // With no keys, this runs once while the dialog stays open, so a different session passed
        // in later is not recounted.
        value = withContext(Dispatchers.Default) { wordCounts(session) }
    }
    val locale = texts.locale
    // The formatter is rebuilt only when the locale changes, so grouping separators follow the UI
    // language.
    val nf = remember(locale) { NumberFormat.getIntegerInstance(texts.locale) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(texts.close) } },
        title = { Text(texts.wordCount) },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Copied to a local so the delegated state can be smart-cast after the null check.
                val results = counts
                if (results == null) {
                    SmallSpinner()
                } else {
                    // Totals are summed across all files; an empty list yields WordCount()
                    // unchanged.
                    val total = results.fold(WordCount()) { acc, (_, wc) -> acc + wc }
                    Text(texts.wcProject, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(6.dp))
                    // Only the overall word total is bold; the rows after it count structures
                    // rather than words.
                    listOf(
                        Triple(texts.wcText, total.textWords, false),
                        Triple(texts.wcHeaders, total.headerWords, false),
                        Triple(texts.wcOther, total.otherWords, false),
                        Triple(texts.wcTotal, total.words, true),
                        Triple(texts.wcHeadings, total.headers, false),
                        Triple(texts.wcFloats, total.floats, false),
                        Triple(texts.wcInlineMath, total.inlineMath, false),
                        Triple(texts.wcDisplayMath, total.displayMath, false),
                    ).forEach { (label, value, bold) ->
                        CountRow(label, nf.format(value), bold)
                    }
                    // With a single file the breakdown would only repeat the project figures, so
                    // it is shown only for two or more files.
                    if (results.size > 1) {
                        Spacer(Modifier.height(10.dp))
                        HorizontalDivider()
                        Spacer(Modifier.height(10.dp))
                        Text(texts.wcByFile, style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(6.dp))
                        results.forEach { (name, wc) ->
                            CountRow(name.ltr(), nf.format(wc.textWords), false)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Footer(texts.wcRules)
                }
            }
        },
    )
}

/**
 * Label takes the remaining width and pushes value to the right edge. strong applies SemiBold to
 * both texts, otherwise the typography default is used.
 */
@Composable
private fun CountRow(label: String, value: String, strong: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (strong) FontWeight.SemiBold else null
        )
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (strong) FontWeight.SemiBold else null
        )
    }
}

/**
 * Dialog for creating a project from a template. Create keeps the dialog open with the problem
 * shown when creation fails; onCreated receives the new project only on success.
 */
@Composable
fun TemplateDialog(
    model: AppModel,
    templates: List<ProjectTemplate>,
    onCreated: (Project) -> Unit,
    onClose: () -> Unit
) {
    val texts = LocalTexts.current
    val language = texts.language
    // templates must not be empty, because first() throws on an empty list.
    val selected = remember { mutableStateOf(templates.first()) }
    val name = remember { mutableStateOf(templateName(language, selected.value)) }
    val problem = remember { mutableStateOf<String?>(null) }
    val groups = listOf(
        "general" to texts.templateGroupGeneral,
        "journal" to texts.templateGroupJournal,
        "cjk" to texts.templateGroupCjk
    )
    // Templates whose group is not listed above are shown ungrouped at the end
    val knownGroups = groups.map { it.first }.toSet()
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { templateCreateButton(model, name, onCreated, selected, problem, texts) },
        dismissButton = { templateCancelButton(onClose, texts) },
        title = { Text(texts.newFromTemplate) },
        text = { TemplateDialogContent(groups, templates, name, knownGroups, selected, language, texts, problem) },
    )
}

/** Localized template name, falling back to the template id. */
private fun templateName(language: AppLanguage, template: ProjectTemplate): String =
    ProjectTemplates.pick(template.names, language) ?: template.id

private fun selectedTemplate(state: MutableState<ProjectTemplate>): ProjectTemplate = state.value

private fun selectTemplate(state: MutableState<ProjectTemplate>, template: ProjectTemplate) {
    state.value = template
}

// ---- Vorlagen ----

/** Scrollbarer Inhalt des Vorlagendialogs: gruppierte Vorlagenliste, Projektname und Fehlertext. */
@Composable
private fun TemplateDialogContent(
    groups: List<Pair<String?, String?>>,
    templates: List<ProjectTemplate>,
    projectName: MutableState<String>,
    knownGroups: Set<String>,
    selectedTemplate: MutableState<ProjectTemplate>,
    language: AppLanguage,
    texts: Texts,
    templateProblem: MutableState<String?>,
) {
    Column(
        Modifier
            .widthIn(max = 560.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Die angehängte Gruppe ohne Schlüssel sammelt alle Vorlagen ohne bekannte Gruppe.
        for ((group, title) in groups + (null to null)) {
            // The appended null key matches every template whose group is not in knownGroups, so
            // templates with an unknown or missing group still appear once, after the named
            // groups.
            val groupTemplates = templates.filter {
                if (group == null) it.group !in knownGroups else it.group == group
            }
            // Empty groups are skipped entirely, so no heading is drawn without entries below it.
            if (groupTemplates.isEmpty()) continue
            // The catch-all group has a null title and therefore lists its templates without a
            // heading.
            title?.let {
                Text(
                    it,
                    Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            for (template in groupTemplates) {
                // Selection is decided by == against the stored template, so the highlight follows
                // equality rather than list position.
                val selected = template == selectedTemplate(selectedTemplate)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(
                            if (selected) MaterialTheme.colorScheme.secondaryContainer
                            else MaterialTheme.colorScheme.surface,
                            RoundedCornerShape(8.dp),
                        )
                        .clickable {
                            selectTemplate(selectedTemplate, template)
                            // Choosing a template starts the name over from that template's name.
                            setTemplateString(projectName, templateName(language, template))
                        }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1 lets the name column take the remaining width, which keeps the
                    // document class pinned to the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(
                            templateName(language, template),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // A summary line appears only when pick returns one for this language.
                        ProjectTemplates.pick(template.summaries, language)?.let { Footer(it) }
                    }
                    template.documentClass?.let {
                        Text(
                            it,
                            Modifier.padding(start = 8.dp),
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The name field sits inside the scrolling column, so a long template list pushes it down
        // rather than hiding it.
        OutlinedTextField(
            value = projectName.value,
            onValueChange = { setTemplateString(projectName, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(texts.projectName) },
            singleLine = true,
        )
        ProblemText(templateProblem.value)
    }
}

@Composable
internal fun templateCreateButton(
    model: AppModel,
    name: MutableState<String>,
    onCreate: (Project) -> Unit,
    template: MutableState<ProjectTemplate>,
    error: MutableState<String?>,
    texts: Texts,
) {
    // The button stays disabled while the project name is blank.
    TextButton(
        onClick = {
            runCatching {
                // Any exception from building the template files or creating the project is caught
                // and shown through the error state, so onCreate runs only after a successful
                // create. The name and template are read when the button is clicked.
                model.library.create(
                    name = name.value,
                    files = ProjectTemplates.files(
                        selectedTemplate(template),
                        model.platform::bundled,
                    ),
                    main = selectedTemplate(template).main,
                )
            }.onSuccess(onCreate)
                .onFailure { setProblem(error, it.message) }
        },
        enabled = name.value.isNotBlank(),
    ) { Text(texts.create) }
}

@Composable
internal fun templateCancelButton(onDismiss: () -> Unit, texts: Texts) {
    TextButton(onClick = onDismiss) { Text(texts.cancel) }
}

@Composable
fun LicencesDialog(licences: List<Licence>, onDismiss: () -> Unit) {
    val texts = LocalTexts.current
    // A null selection means the list view. The selection survives recomposition but starts again
    // at null each time the dialog enters composition.
    val selected = remember { mutableStateOf<Licence?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(selectedLicence(selected)?.name ?: texts.licences) },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(max = 640.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // A non-null selection shows that licence's full text. Only a null selection falls
                // through to the clickable list, where each name takes its direction from its own
                // characters.
                selectedLicence(selected)?.let { licence ->
                    // Licence texts are always laid out left to right.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        Text(
                            licence.text,
                            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                        )
                    }
                } ?: licences.forEach { licence ->
                    Text(
                        licence.name,
                        style = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.Content),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { setLicence(selected, licence) }
                            .padding(vertical = 10.dp),
                    )
                    // A divider follows every entry, including the last.
                    HorizontalDivider()
                }
            }
        },
        confirmButton = { licencesCloseButton(onDismiss, selected, texts) },
    )
}

private fun selectedLicence(selected: MutableState<Licence?>): Licence? = selected.value

/**
 * The click handler reads state when clicked, not when composed, so this one button both closes an
 * open licence and dismisses the dialog.
 */
@Composable
private fun licencesCloseButton(
    onDismiss: () -> Unit,
    state: MutableState<Licence?>,
    texts: Texts,
) {
    TextButton(
        onClick = {
            // An open licence is closed first; otherwise the whole dialog is dismissed.
            if (selectedLicence(state) != null) {
                setLicence(state, null)
            } else {
                onDismiss()
            }
        },
    ) {
        Text(texts.close)
    }
}

/**
 * Null clears the chosen figure file.
 */
private fun setFigureFile(state: MutableState<Pair<String, ByteArray>?>, pair: Pair<String, ByteArray>?) {
    state.value = pair
}

private fun setFigureString(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setTableFound(state: MutableState<Tabular?>, tabular: Tabular?) {
    state.value = tabular
}

private fun setSelectedCell(
    state: MutableState<Pair<Int, Int>>,
    pair: Pair<Int, Int>,
) {
    state.value = pair
}

/**
 * Null is returned unchanged, so callers must treat it apart from an empty list.
 */
private fun wordCountsOf(state: State<List<Pair<String, WordCount>>?>): List<Pair<String, WordCount>>? = state.value

private fun setTemplate(state: MutableState<ProjectTemplate?>, template: ProjectTemplate?) {
    state.value = template
}

private fun setTemplateString(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setProblem(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * Null means no licence is open; the close button checks this to choose between going back and
 * dismissing.
 */
private fun setLicence(state: MutableState<Licence?>, licence: Licence?) {
    state.value = licence
}
