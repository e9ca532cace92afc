package com.bradania.latex.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Snippet
import com.bradania.latex.core.Tabular
import com.bradania.latex.core.Texts

// ----------------------------------------------------------------------------
// Tables - a grid of cells with alignment per column.

private fun alignColumn(
    column: Int,
    align: Tabular.Align,
    tableWindow: MutableState<Tabular>,
    currentCell: MutableState<Pair<Int, Int>>
) {
    val tabular = tableWindow.value
    val order = Tabular.Align.entries
    // Steps to the entry after align in declaration order and wraps at the end: with LEFT, CENTER,
    // RIGHT, RIGHT (ordinal 2) becomes (2 + 1) % 3 = 0, LEFT.
    tableWindow.value = tabular.align(column, order[(align.ordinal + 1) % order.size])
    // Keep the selected row, move the selection to the aligned column.
    currentCell.value = currentCell.value.first to column
}

private fun setCellText(
    row: Int,
    column: Int,
    tableWindow: MutableState<Tabular>,
    text: String
) {
    val tabular = tableWindow.value
    tableWindow.value = tabular.cell(row, column, text)
}

private fun setRules(
    rules: Tabular.Rules,
    tableWindow: MutableState<Tabular>
) {
    val tabular = tableWindow.value
    tableWindow.value = tabular.withRules(rules)
}

@Composable
private fun tableConfirmButton(
    floating: Boolean,
    existing: Tabular.Found?,
    session: ProjectSession,
    needBooktabs: Boolean,
    onDismiss: () -> Unit,
    tableWindow: MutableState<Tabular>,
    useBooktabs: MutableState<Boolean>,
    t: Texts
) {
    // tableWindow and useBooktabs are read through .value when clicked, so they need no key; only
    // the captured plain values rebuild the handler.
    val confirm = remember(floating, existing, session, needBooktabs, onDismiss) {
        {
            // The float is kept only where the caller allows one.
            val tabular = tableWindow.value.copy(float = tableWindow.value.float && floating)
            if (existing != null) {
                // Indentation is measured at the block's start in the current text, so the
                // rewritten block lines up with the one it replaces.
                session.replace(existing.start, existing.end, tabular.latex(Snippet.indentation(session.editor.text, existing.start)))
            } else {
                session.insertBlock { tabular.latex(it) }
            }
            // The package is added only when the table needs it and the user kept the option on.
            if (needBooktabs && useBooktabs.value) session.addPackage("booktabs")
            onDismiss()
        }
    }
    TextButton(onClick = confirm) { Text(if (existing != null) t.replace else t.insert) }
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
