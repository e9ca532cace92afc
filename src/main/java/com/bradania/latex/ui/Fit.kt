package com.bradania.latex.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize

import com.bradania.latex.core.PixelRect

import kotlin.math.min
import kotlin.math.roundToInt

/** How a bitmap is scaled and centred to fit inside a box of the given size. */
internal class Fit(bitmap: ImageBitmap, size: IntSize) {

    /**
     * w and h are the scaled bitmap size; x and y are its top-left offset in the box.
     */
    val scale: Float
    val w: Int
    val h: Int
    val x: Int
    val y: Int

    init {
        // Keep the aspect ratio; the scale never drops below 0.001.
        val boxW = size.width
        val boxH = size.height
        // The smaller ratio fits the whole bitmap: 200x100 in a 100x100 box gives min(0.5, 1.0) =
        // 0.5. The floor keeps an empty box from giving scale 0.
        scale = min(boxW.toFloat() / bitmap.width, boxH.toFloat() / bitmap.height).coerceAtLeast(0.001f)
        // At 0.5, 200x100 becomes 100x50.
        w = (bitmap.width * scale).roundToInt()
        h = (bitmap.height * scale).roundToInt()
        // Integer halving centres it: x = (100-100)/2 = 0, y = (100-50)/2 = 25; an odd gap drops
        // half a pixel.
        x = (boxW - w) / 2
        y = (boxH - h) / 2
    }

    /** Maps [r] from bitmap pixels to view space. */
    fun view(r: PixelRect): Rect = Rect(
        x + r.x * scale, y + r.y * scale,
        x + (r.x + r.width) * scale, y + (r.y + r.height) * scale,
    )
}
