package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.PixelRect
import com.bradania.latex.core.Texts

/**
 * The input area of the math input dialog: the handwriting pad with its pen / eraser / clear row,
 * or the crop frame over the chosen picture followed by the crop hint.
 */
@Composable
private fun inputArea(
    source: MathSource,
    strokes: SnapshotStateList<List<Offset>>,
    strokeWidth: Float,
    texts: Texts,
    erasingState: MutableState<Boolean>,
    cropState: MutableState<PixelRect?>,
) {
    // These delegates write straight back to the caller's state, so the tool choice and crop
    // rectangle are kept outside this composable and stay when it leaves composition.
    var erasing by erasingState
    var crop by cropState
    when (source) {
        MathSource.Drawing -> {
            HandwritingPad(strokes, erasing, strokeWidth, Modifier.fillMaxWidth().height(220.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The two chips act as one toggle: the pen is selected exactly when erasing is
                // off.
                FilterChip(selected = !erasing, onClick = { erasing = false }, label = { Text(texts.mathPen) })
                FilterChip(selected = erasing, onClick = { erasing = true }, label = { Text(texts.mathEraser) })
                // Takes the leftover width so Clear sits at the end of the row.
                Spacer(Modifier.weight(1f))
                // Reading the snapshot list here re-enables the button as soon as a stroke is
                // added and disables it again after clearing.
                TextButton(onClick = { strokes.clear() }, enabled = strokes.isNotEmpty()) {
                    Text(texts.mathClear)
                }
            }
        }
        is MathSource.Picture -> {
            // The crop frame only appears once a rectangle is known.
            crop?.let { rect ->
                FormulaCrop(source.bitmap, rect, { crop = it }, Modifier.fillMaxWidth().height(280.dp))
            }
            // The hint is shown even while no crop rectangle exists yet.
            Footer(texts.mathCropHint)
        }
    }
}

/** Card telling how large the model download is, together with its download controls. */
@Composable
private fun modelCard(
    texts: Texts,
    reader: MathReader,
) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        tonalElevation = 2.dp,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(texts.mathModelNeeded(megabytes(reader.pin.bytes, texts)))
            MathModelControls(reader)
        }
    }
}
