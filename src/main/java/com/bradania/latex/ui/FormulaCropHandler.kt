package com.bradania.latex.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import com.bradania.latex.core.PixelRect

/**
 * Crop gestures on [current]: a press near one of its corners drags that
 * corner, a press inside it drags with no corner (index -1), and a press
 * anywhere else is ignored. Each drag step reports the moved rect to [onCrop].
 */
private class FormulaCropHandler(
    private val bitmap: ImageBitmap, private val size: MutableState<IntSize>,
    private val current: State<PixelRect>, private val grab: Float,
    private val onCrop: (PixelRect) -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = awaitEachGesture {
        val down = awaitFirstDown()
        // Fit and rect are read once per gesture, so every drag step measures from the original
        // press and rect.
        val fit = Fit(bitmap, size.value)
        val rect = current.value
        val view = fit.view(rect)
        // indexOfFirst gives -1 when no corner lies within grab, which means the whole rect moves.
        val corner = corners(view).indexOfFirst { (it - down.position).getDistance() < grab }
        if (corner < 0 && !view.contains(down.position)) return@awaitEachGesture
        drag(down.id) { change ->
            onCrop(moved(rect, corner, (change.position - down.position) / fit.scale, bitmap.width, bitmap.height))
            change.consume()
        }
    }
}
