package com.bradania.latex.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.GrayImage
import com.bradania.latex.core.MathInput
import com.bradania.latex.core.MathPoint
import com.bradania.latex.core.PixelRect
import kotlin.math.roundToInt

private fun drawingInput(strokes: List<List<Offset>>, ink: Float): MathInput? {
    val points = strokes.flatten()
    if (points.isEmpty()) return null
    // The margin keeps the stroke width inside the image. For example, x from 10 to 110 with ink 4
    // gives pad 20 and width 140.
    val pad = 16f + ink
    val left = points.minOf { it.x } - pad
    val top = points.minOf { it.y } - pad
    val right = points.maxOf { it.x } + pad
    val bottom = points.maxOf { it.y } + pad
    val width = (right - left).roundToInt().coerceAtLeast(1)
    val height = (bottom - top).roundToInt().coerceAtLeast(1)
    val image = ImageBitmap(width, height)
    val canvas = androidx.compose.ui.graphics.Canvas(image)
    // A new bitmap is transparent, so paint a white background under the black ink.
    canvas.drawRect(Rect(0f, 0f, width.toFloat(), height.toFloat()), Paint().apply { color = Color.White })
    val stroke = Paint().apply {
        color = Color.Black
        style = PaintingStyle.Stroke
        strokeWidth = ink
        strokeCap = StrokeCap.Round
        strokeJoin = StrokeJoin.Round
        isAntiAlias = true
    }
    val dot = Paint().apply {
        color = Color.Black
        isAntiAlias = true
    }
    strokes.forEach { line ->
        if (line.size == 1) {
            // A one-point line has no segment to stroke, so it is drawn as a dot of stroke width.
            canvas.drawCircle(line[0] - Offset(left, top), ink / 2f, dot)
        } else {
            canvas.drawPath(path(line, Offset(left, top)), stroke)
        }
    }
    return MathInput(
        MathInput.Kind.DRAWING,
        gray(image, PixelRect(0, 0, width, height)),
        strokes.map { stroke -> stroke.map { MathPoint(it.x - left, it.y - top) } },
    )
}

private fun gray(bitmap: ImageBitmap, rect: PixelRect): GrayImage {
    val pixels = IntArray(rect.width * rect.height)
    bitmap.readPixels(pixels, rect.x, rect.y, rect.width, rect.height)
    return GrayImage.fromArgb(rect.width, rect.height, pixels)
}

private fun Rect.corners(): List<Offset> = listOf(topLeft, topRight, bottomLeft, bottomRight)

@Composable
private fun FormulaCrop(
    bitmap: ImageBitmap,
    crop: PixelRect,
    onCrop: (PixelRect) -> Unit,
    modifier: Modifier,
) {
    val accent = MaterialTheme.colorScheme.primary
    val size = remember { mutableStateOf(IntSize.Zero) }
    // pointerInput restarts only when the bitmap changes, so the running drag reads the latest
    // crop through this state instead of a stale capture.
    val current = rememberUpdatedState(crop)
    val density = LocalDensity.current
    val touch = with(density) { 24.dp.toPx() }
    val onSize = remember { { next: IntSize -> size.value = next } }
    val input = modifier
        .onSizeChanged(onSize)
        .pointerInput(bitmap) {
            // Drags the crop corner grabbed within [touch] of the pointer.
            var corner = -1
            detectDragGestures(
                onDragStart = { start ->
                    val area = Fit(bitmap, size.value).view(current.value)
                    corner = area.corners().indexOfFirst { (it - start).getDistance() <= touch }
                },
                onDragEnd = { corner = -1 },
                onDragCancel = { corner = -1 },
            ) { change, _ ->
                val fit = Fit(bitmap, size.value)
                // Nothing is grabbed, or layout has no size yet, which would divide by zero.
                if (corner < 0 || fit.w <= 0 || fit.h <= 0) return@detectDragGestures
                change.consume()
                // Maps the view position to bitmap pixels. For example, with fit.x 50, fit.w 500
                // and a bitmap 1000 wide, x 300 gives 500. The far edge, bitmap.width, is allowed.
                val x = ((change.position.x - fit.x) * bitmap.width / fit.w).roundToInt().coerceIn(0, bitmap.width)
                val y = ((change.position.y - fit.y) * bitmap.height / fit.h).roundToInt().coerceIn(0, bitmap.height)
                val rect = current.value
                // Corner indexes follow corners(): 0 top-left, 1 top-right, 2 bottom-left, 3
                // bottom-right. Even indexes move the left edge, and indexes below 2 move the top
                // edge.
                val left = if (corner % 2 == 0) x else rect.x
                val right = if (corner % 2 == 0) rect.x + rect.width else x
                val top = if (corner < 2) y else rect.y
                val bottom = if (corner < 2) rect.y + rect.height else y
                // Dragging past the opposite edge swaps the sides rather than giving a negative
                // size. Width and height stay at least 1 pixel.
                onCrop(
                    PixelRect(
                        minOf(left, right),
                        minOf(top, bottom),
                        (maxOf(left, right) - minOf(left, right)).coerceAtLeast(1),
                        (maxOf(top, bottom) - minOf(top, bottom)).coerceAtLeast(1),
                    )
                )
            }
        }
    val draw = remember<DrawScope.() -> Unit>(bitmap, crop, accent) {
        {
            val fit = Fit(bitmap, size.value)
            drawImage(bitmap, dstOffset = IntOffset(fit.x, fit.y), dstSize = IntSize(fit.w, fit.h))
            val area = fit.view(crop)
            // Even-odd fill shades the image outside the crop area.
            val shade = Path().apply {
                fillType = PathFillType.EvenOdd
                addRect(Rect(fit.x.toFloat(), fit.y.toFloat(), (fit.x + fit.w).toFloat(), (fit.y + fit.h).toFloat()))
                addRect(area)
            }
            drawPath(shade, Color.Black.copy(alpha = 0.4f))
            drawRect(accent, area.topLeft, area.size, style = Stroke(width = 2.dp.toPx()))
            area.corners().forEach { drawCircle(accent, 11.dp.toPx(), it) }
        }
    }
    Canvas(input, onDraw = draw)
}
