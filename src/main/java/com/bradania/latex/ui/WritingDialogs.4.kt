package com.bradania.latex.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Tabular
import com.bradania.latex.core.Texts

// Body of the table dialog. It lays out the alignment chips,
// the cell grid, the row and column buttons, the rule choices and the
// booktabs, vertical line, float, caption, label and preamble options.
// Members used here and declared elsewhere:
//   fun currentTabular(tabularState: MutableState<Tabular>): Tabular
//   fun setTabular(tabularState: MutableState<Tabular>, tabular: Tabular)
//   fun currentSelection(cellSelection: MutableState<Pair<Int, Int>>): Pair<Int, Int>
//   fun setSelection(cellSelection: MutableState<Pair<Int, Int>>, selection: Pair<Int, Int>)
//   fun preambleChecked(preambleState: MutableState<Boolean>): Boolean
//   fun setPreambleChecked(preambleState: MutableState<Boolean>, checked: Boolean)
//   fun selectAlignment(index: Int, align: Tabular.Align, tabularState: MutableState<Tabular>, cellSelection: MutableState<Pair<Int, Int>>)
//   fun selectRules(rules: Tabular.Rules, tabularState: MutableState<Tabular>)
//   fun updateCellText(rowIndex: Int, colIndex: Int, tabularState: MutableState<Tabular>, text: String)
//   fun alignment(texts: Texts, align: Tabular.Align): String
//   fun Cell(text: String, selected: Boolean, onClick: () -> Unit, onTextChange: (String) -> Unit)
//   fun CheckRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit)
//   fun LatexField(current: String, label: String, onValueChange: (String) -> Unit)
//   fun Footer(text: String)
//   fun ltr(text: String): String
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
                    currentTabular(tabularState).alignments.forEachIndexed { col, align ->
                        FilterChip(
                            modifier = Modifier.width(110.dp),
                            selected = col == currentSelection(cellSelection).second,
                            onClick = { selectAlignment(col, align, tabularState, cellSelection) },
                            label = { Text(alignment(texts, align)) },
                        )
                    }
                }
                // Cells are laid out row by row. The selection pair holds the row first and the
                // column second.
                currentTabular(tabularState).cells.forEachIndexed { row, cells ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        cells.forEachIndexed { col, value ->
                            Cell(
                                text = value,
                                selected = currentSelection(cellSelection) == (row to col),
                                onClick = { setSelection(cellSelection, row to col) },
                                onTextChange = { text -> updateCellText(row, col, tabularState, text) },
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
                setTabular(tabularState,
                    currentTabular(tabularState).insertRow(currentSelection(cellSelection).first + 1))
                setSelection(cellSelection,
                    (currentSelection(cellSelection).first + 1) to currentSelection(cellSelection).second)
            }) { Text(texts.tableAddRow) }
            // A new column goes right of the selected column, and the selection moves onto it
            // while keeping its row. For example, (1, 0) inserts at column 1 and selects (1, 1).
            TextButton(onClick = {
                setTabular(tabularState,
                    currentTabular(tabularState).insertColumn(currentSelection(cellSelection).second + 1))
                setSelection(cellSelection,
                    currentSelection(cellSelection).first to (currentSelection(cellSelection).second + 1))
            }) { Text(texts.tableAddColumn) }
            // The button is disabled at one row, so removal never leaves the table without rows.
            // setTabular runs before the clamp, so the clamp reads the new row count. For example,
            // with 3 rows and row 2 selected, removal leaves 2 rows and the selection moves to row
            // 1.
            TextButton(
                enabled = currentTabular(tabularState).rows > 1,
                onClick = {
                    setTabular(tabularState, currentTabular(tabularState).removeRow(currentSelection(cellSelection).first))
                    setSelection(cellSelection,
                        currentSelection(cellSelection).first.coerceAtMost(currentTabular(tabularState).rows - 1)
                            to currentSelection(cellSelection).second)
                },
            ) { Text(texts.tableRemoveRow) }
            // The button is disabled at one column, so the grid always keeps a column. The clamp
            // reads the column count after removal: with 4 columns and column 3 selected, the
            // selection becomes column 2.
            TextButton(
                enabled = currentTabular(tabularState).columns > 1,
                onClick = {
                    setTabular(tabularState, currentTabular(tabularState).removeColumn(currentSelection(cellSelection).second))
                    setSelection(cellSelection,
                        currentSelection(cellSelection).first
                            to currentSelection(cellSelection).second.coerceAtMost(currentTabular(tabularState).columns - 1))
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
                    selected = currentTabular(tabularState).preset == rules,
                    onClick = { selectRules(rules, tabularState) },
                    label = { Text(label) },
                )
            }
        }

        CheckRow(texts.tableBooktabs, currentTabular(tabularState).booktabs) {
            setTabular(tabularState, currentTabular(tabularState).copy(booktabs = it))
        }
        CheckRow(texts.tableVerticalLines, currentTabular(tabularState).verticalLines) {
            setTabular(tabularState, currentTabular(tabularState).copy(verticalLines = it))
        }
        if (showFloat) {
            CheckRow(texts.tableFloat, currentTabular(tabularState).float) {
                setTabular(tabularState, currentTabular(tabularState).copy(float = it))
            }
        }

        // Caption and label are shown only for a floating table.
        if (currentTabular(tabularState).float) {
            OutlinedTextField(
                value = currentTabular(tabularState).caption,
                onValueChange = { setTabular(tabularState, currentTabular(tabularState).copy(caption = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(texts.caption) },
            )
            LatexField(currentTabular(tabularState).label, texts.label) {
                setTabular(tabularState, currentTabular(tabularState).copy(label = it))
            }
        }

        if (showBooktabsPreamble) {
            // The preamble choice lives in its own state, not in Tabular, so it stays apart from
            // the table value.
            CheckRow(texts.addToPreamble(ltr("\\usepackage{booktabs}")), preambleChecked(preambleState)) {
                setPreambleChecked(preambleState, it)
            }
        }
    }
}
