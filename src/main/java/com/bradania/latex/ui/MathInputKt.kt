package com.bradania.latex.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.FormulaInsertion
import com.bradania.latex.core.MathEngine
import com.bradania.latex.core.MathInput
import com.bradania.latex.core.MathRoute
import com.bradania.latex.core.PixelRect

@Composable
private fun MathInputDialog(model: AppModel, session: ProjectSession, source: MathSource, onDismiss: () -> Unit) {
    val texts = LocalTexts.current
    val math = model.math
    val scope = rememberCoroutineScope()
    // Converted once to pixels at the current density, e.g. 7.5 px at density 2.5.
    val threshold = with(LocalDensity.current) { 3.dp.toPx() }
    // Captured once when the dialog opens, so later caret or text changes do not alter it; null
    // means no mode was detected.
    val mode = remember { FormulaInsertion.mode(session.editor.text, session.editor.selection.start) }
    // An undetected mode falls back to INLINE.
    val insertionMode = remember { mutableStateOf(mode ?: FormulaInsertion.Mode.INLINE) }
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    val cleared = remember { mutableStateOf(false) }
    // Starts as the whole bitmap; stays null for drawings.
    val crop = remember { mutableStateOf((source as? MathSource.Picture)?.let { PixelRect(0, 0, it.bitmap.width, it.bitmap.height) }) }
    val reading = remember { mutableStateOf(false) }
    val latex = remember { mutableStateOf("") }
    val candidates = remember { mutableStateOf<List<String>>(emptyList()) }
    val tried = remember { mutableStateOf<List<MathEngine>>(emptyList()) }
    val problem = remember { mutableStateOf<String?>(null) }
    val needsModel = remember { mutableStateOf(false) }
    // Every source other than a drawing is read as an image.
    val kind = if (source is MathSource.Drawing) MathInput.Kind.DRAWING else MathInput.Kind.IMAGE
    val route = math.route(kind)
    // A route that is not MathRoute.Engines yields no engines.
    val engines = (route as? MathRoute.Engines)?.engines ?: emptyList()
    val modelState = math.model
    // Once a pending on-device model has been installed, read again with the device engine.
    LaunchedEffect(modelState) {
        // Keyed on modelState so this reruns on every model state change; it checks math.model
        // directly rather than the captured value.
        if (!MathInputDialog_lambda_28(needsModel) || math.model != MathReader.ModelState.Installed) return@LaunchedEffect
        MathInputDialog_lambda_29(needsModel, false)
        // Forces the device engine instead of the route's engine list.
        MathInputDialog_read(math, scope, source, strokes, threshold, crop, needsModel, reading, problem, tried, texts, candidates, latex, model, MathEngine.DEVICE)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            MathInputDialog_lambda_43(session, onDismiss, latex, mode, insertionMode, texts)
        },
        dismissButton = { MathInputDialog_lambda_44(onDismiss, texts) },
        title = {
            MathInputDialog_lambda_45(source, texts)
        },
        text = {
            MathInputDialog_lambda_46(engines, kind, strokes, source, threshold, texts, cleared, crop, reading, math, scope, needsModel, problem, tried, candidates, latex, model, mode, insertionMode)
        },
    )
}

private fun MathInputDialog_lambda_3(state: MutableState<FormulaInsertion.Mode>): FormulaInsertion.Mode = state.value

private fun MathInputDialog_lambda_7(state: MutableState<Boolean>): Boolean = state.value

private fun MathInputDialog_lambda_8(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun MathInputDialog_lambda_10(state: MutableState<PixelRect?>): PixelRect? = state.value
