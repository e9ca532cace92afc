package com.bradania.latex.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Texts
import java.text.NumberFormat

/**
 * Decimal megabytes with no fraction digits, for example 1,400,000 bytes gives "1 MB" in the
 * locale's number style.
 */
fun megabytes(bytes: Long, t: Texts): String {
    val formatter = NumberFormat.getNumberInstance(t.locale).apply {
        maximumFractionDigits = 0
    }
    return formatter.format(bytes / 1_000_000.0) + " MB"
}

@Composable
private fun HandwritingPad(
    strokes: MutableList<MutableList<Offset>>,
    erasing: Boolean,
    ink: Float,
    modifier: Modifier,
) {
    val t = LocalTexts.current
    val current = remember { mutableStateOf<List<Offset>>(emptyList()) }
    // Eraser reach is 12 dp, converted to pixels so it is the same physical size at any density.
    val eraseRadius = with(LocalDensity.current) { 12.dp.toPx() }
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier
            .clip(shape)
            .background(Color.White)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape),
        contentAlignment = Alignment.Center,
    ) {
        // Hint shows only while nothing is saved or being drawn.
        if (strokes.isEmpty() && current.value.isEmpty()) {
            Text(t.mathPadHint, color = Color.Gray)
        }
        Canvas(
            Modifier
                .matchParentSize()
                .pointerInput(erasing) {
                    // Handler restarts when erasing changes because pointerInput is keyed on it,
                    // so a gesture never runs with a stale mode.
                    awaitEachGesture {
                        val first = awaitFirstDown()
                        if (erasing) {
                            // Remove every stroke that passes within reach of the pointer.
                            strokes.removeAll { stroke ->
                                stroke.any { (it - first.position).getDistance() <= eraseRadius }
                            }
                            do {
                                val event = awaitPointerEvent()
                                // Only the first pointer is followed; a release ends the gesture.
                                val change = event.changes.first()
                                if (!change.pressed) break
                                change.consume()
                                strokes.removeAll { stroke ->
                                    stroke.any { (it - change.position).getDistance() <= eraseRadius }
                                }
                            } while (true)
                        } else {
                            // A state list makes the Canvas redraw as each point of the
                            // in-progress stroke is added.
                            val stroke = mutableStateListOf<Offset>(first.position)
                            current.value = stroke
                            do {
                                val event = awaitPointerEvent()
                                val change = event.changes.first()
                                if (!change.pressed) break
                                val last = stroke.last()
                                // Moves of 1 px or less are skipped and left unconsumed, which
                                // keeps near-duplicate points out of the stroke.
                                if ((change.position - last).getDistance() > 1f) {
                                    change.consume()
                                    stroke.add(change.position)
                                }
                            } while (true)
                            // Save the finished stroke.
                            val snapshot = stroke.toMutableList()
                            // Stores a plain copy, so the committed stroke no longer carries the
                            // live state list.
                            strokes.add(snapshot)
                            current.value = emptyList()
                        }
                    }
                },
        ) {
            strokes.forEach { stroke(it, ink) }
            stroke(current.value, ink)
        }
    }
}

private fun DrawScope.stroke(points: List<Offset>, width: Float) {
    when {
        points.isEmpty() -> return
        // A tap leaves one point, and a path of one moveTo draws nothing, so a dot of diameter
        // width is drawn instead.
        points.size == 1 -> drawCircle(Color.Black, width / 2f, points[0])
        else -> drawPath(
            path = strokePath(points, Offset.Zero),
            color = Color.Black,
            style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

private fun strokePath(points: List<Offset>, shift: Offset): Path =
    Path().apply {
        moveTo(points[0].x - shift.x, points[0].y - shift.y)
        points.drop(1).forEach { lineTo(it.x - shift.x, it.y - shift.y) }
    }
