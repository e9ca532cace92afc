/*
 * Runs one pointer gesture per call: the first touch either starts a new stroke in current or
 * erases, and each drag move extends it or erases again, with strokes and current shared as state.
 * On release, a drawn stroke is committed to strokes and current is cleared.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Draws into [current] and commits a finished stroke into [strokes]; erasing removes whole strokes under the finger. */
private class StrokeGestureHandler(
    private val erasing: Boolean, private val strokes: MutableList<List<Offset>>,
    private val reach: Float, private val current: MutableState<List<Offset>>
) {
    suspend fun AwaitPointerEventScope.invoke() {
        val down = awaitFirstDown()
        if (erasing) strokes.erase(reach, down.position) else current.value = listOf(down.position)
        drag(down.id) { change ->
            if (erasing) strokes.erase(reach, change.position)
            else current.value = current.value + change.position
            change.consume()
        }
        // A single tap with no drag still commits a one-point stroke.
        if (!erasing && current.value.isNotEmpty()) strokes.add(current.value)
        current.value = emptyList()
    }
}

private fun MutableList<List<Offset>>.erase(reach: Float, point: Offset) {
    // With reach 10, a stroke having any point 6 px from the finger is removed whole.
    removeAll { stroke -> stroke.any { (it - point).getDistance() < reach } }
}
