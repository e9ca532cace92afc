package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import com.bradania.latex.core.MathEngine
import com.bradania.latex.core.MathInput
import com.bradania.latex.core.PixelRect
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the recognition input from the drawing or the selected part of the picture;
// a picture without a selection gives no input.
private fun dialogInput(
    source: MathSource,
    strokes: SnapshotStateList<List<Offset>>,
    ink: Float,
    selection: MutableState<PixelRect?>,
): MathInput? = when (source) {
    is MathSource.Picture -> {
        val pixelRect = selection.value ?: return null
        MathInput(MathInput.Kind.IMAGE, gray(source.bitmap, pixelRect))
    }
    MathSource.Drawing -> drawingInput(strokes, ink)
}

// Starts recognition with the chosen engine and writes the result into the dialog state.
private fun CoroutineScope.readMath(
    math: MathReader,
    source: MathSource,
    strokes: SnapshotStateList<List<Offset>>,
    ink: Float,
    selection: MutableState<PixelRect?>,
    deviceDropped: MutableState<Boolean>,
    reading: MutableState<Boolean>,
    failed: MutableState<String?>,
    needed: MutableState<List<MathEngine>>,
    t: Texts,
    candidates: MutableState<List<String>>,
    latex: MutableState<String>,
    model: AppModel,
    engine: MathEngine,
) {
    // With no input, nothing in the dialog state changes.
    val input = dialogInput(source, strokes, ink, selection) ?: return
    // Without a recognizer only the device engine is flagged as dropped; other engines return
    // silently, leaving the reading and error states unchanged.
    val recognizer = math.recognizer(engine) ?: run {
        if (engine == MathEngine.DEVICE) deviceDropped.value = true
        return
    }
    reading.value = true
    failed.value = null
    // Plain list append, so reading again with the same engine adds a duplicate entry.
    needed.value = needed.value + engine
    launch {
        runCatching { recognizer.recognize(input) }
            .onSuccess { found ->
                if (found.isEmpty()) failed.value = t.mathFailed
                else {
                    candidates.value = found
                    // The list is known to be non-empty here, so first() cannot throw.
                    latex.value = found.first()
                }
            }
            .onFailure { error ->
                failed.value = when (engine) {
                    // Only the user's own key and computer get a detailed error message.
                    MathEngine.OWN_KEY, MathEngine.COMPUTER -> model.ai.message(t, error)
                    else -> t.mathFailed
                }
            }
        // This runs after success and failure alike, because runCatching keeps the error inside
        // the coroutine, so the reading flag is always cleared.
        reading.value = false
    }
}
