package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.FormulaInsertion
import com.bradania.latex.core.MathEngine
import com.bradania.latex.core.PixelRect
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Result section of the math input dialog: the rendered preview, the editable
// LaTeX source, the inline/display chips and the menu of engines still to try.
@Composable
private fun mathInputDialogResult(
    model: AppModel,
    insertionMode: FormulaInsertion.Mode?,
    engines: List<MathEngine>,
    latex: MutableState<String>,
    texts: Texts,
    warnings: MutableState<List<String>>,
    activeMode: MutableState<FormulaInsertion.Mode>,
    hiddenEngines: MutableState<List<MathEngine>>,
    busy: MutableState<Boolean>,
    source: MathSource,
    scale: Float,
    reader: MathReader,
    scope: CoroutineScope,
    strokes: SnapshotStateList<List<Offset>>,
    pixelRect: MutableState<PixelRect>,
    drawing: MutableState<Boolean>,
    message: MutableState<String>,
) {
    val renderer = model.platform.mathRenderer
    // Without a renderer there is no preview, and the source field is the only view of the
    // formula.
    if (renderer != null) {
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(48.dp, 160.dp),
            contentAlignment = Alignment.Center
        ) {
            renderer.Formula(latex.value, true, Modifier.fillMaxWidth()) {
                Footer(texts.mathPreviewFailed)
            }
        }
    }
    // LaTeX source reads left to right whatever the UI language.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        OutlinedTextField(
            value = latex.value,
            onValueChange = { latex.value = it },
            modifier = Modifier.fillMaxWidth(),
        )
        // Warnings sit under the source field, so they are laid out left to right too.
        for (warning in warnings.value) {
            Footer(warning)
        }
    }
    // The chips appear only when an insertion mode is given.
    if (insertionMode != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(
                selected = activeMode.value == FormulaInsertion.Mode.INLINE,
                onClick = { activeMode.value = FormulaInsertion.Mode.INLINE },
                label = { Text(texts.mathInline) }
            )
            FilterChip(
                selected = activeMode.value == FormulaInsertion.Mode.DISPLAY,
                onClick = { activeMode.value = FormulaInsertion.Mode.DISPLAY },
                label = { Text(texts.mathDisplay) }
            )
        }
    }
    // Engines not yet tried on this input.
    val available = engines.filter { it !in hiddenEngines.value }
    if (available.isNotEmpty()) {
        // The open flag lives only while engines remain, and it starts closed again if the button
        // returns.
        var menuOpen by remember { mutableStateOf(false) }
        Box {
            OutlinedButton(onClick = { menuOpen = true }, enabled = !busy.value) {
                Text(texts.mathAnother)
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                for (engine in available) {
                    DropdownMenuItem(
                        text = { Text(engine.displayName) },
                        onClick = {
                            menuOpen = false
                            hiddenEngines.value = hiddenEngines.value + engine
                            drawing.value = false
                            scope.launch {
                                // While busy is true the button is disabled, so only one
                                // menu-driven read runs at a time.
                                busy.value = true
                                val read = reader.recognize(model, engine, source, strokes, pixelRect.value, scale)
                                busy.value = false
                                if (read != null) {
                                    // The result is compared with the current source, including
                                    // any hand edits. Each differing read appends the discrepancy
                                    // text again, so repeated mismatches stack duplicate warnings.
                                    if (read != latex.value) {
                                        warnings.value = warnings.value + texts.dualEngineDiscrepancy
                                    }
                                    latex.value = read
                                    // A successful read clears any earlier failure message.
                                    message.value = ""
                                } else {
                                    message.value = texts.mathPreviewFailed
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}
