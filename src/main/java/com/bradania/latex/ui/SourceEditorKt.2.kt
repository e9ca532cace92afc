package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.TeXEngine

/** Scrollable row of dialog buttons, the optional preview chip and the compiler engine menu. */
@Composable
private fun EditorToolbar(
    tableAtCursor: Boolean,
    canPreview: Boolean,
    preview: Boolean,
    onPreview: (Boolean) -> Unit,
    engine: TeXEngine?,
    onEngine: (TeXEngine?) -> Unit,
    onOpen: (EditorDialog) -> Unit,
    readMath: @Composable () -> Unit,
) {
    val texts = LocalTexts.current
    // The background is applied before the horizontal scroll, so it stays fixed while the padded
    // buttons scroll over it.
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 写作工具：结构化向导
        TextButton(onClick = { onOpen(EditorDialog.FIGURE) }) { Text(texts.insertFigure) }
        TextButton(onClick = { onOpen(EditorDialog.TABLE) }) {
            // The same TABLE dialog opens either way; only the label changes when the cursor is
            // inside a table.
            Text(if (tableAtCursor) texts.editTable else texts.insertTable)
        }
        TextButton(onClick = { onOpen(EditorDialog.WORDS) }) { Text(texts.wordCount) }
        readMath()
        // 数学预览开关
        if (canPreview) {
            FilterChip(
                selected = preview,
                onClick = { onPreview(!preview) },
                label = { Text(texts.mathPreview) },
            )
        }
        // 编译引擎：null 表示自动。
        val options = listOf<TeXEngine?>(null) + TeXEngine.entries
        // Null is listed first so automatic selection is the first menu entry, and the label maps
        // it to the auto text, since null has no display name.
        ChoiceMenu(
            options = options,
            selected = engine,
            onSelect = onEngine,
            label = { it?.displayName ?: texts.compilerAuto },
        ) { open ->
            TextButton(onClick = open) {
                Text(texts.compiler)
                // In automatic mode the button shows only the compiler label; an explicit engine
                // also appears by name.
                if (engine != null) {
                    Text(" ${engine.displayName}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
