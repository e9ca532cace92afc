package com.bradania.latex.ui

import androidx.compose.ui.graphics.ImageBitmap
import java.io.Closeable

// A read-only PDF whose pages can be measured and rendered to bitmaps.
interface PdfDocument : Closeable {
    val pageCount: Int
    fun pageSize(index: Int): Pair<Float, Float>
    /**
     * Suspending, so rendering can wait or be cancelled without blocking the caller.
     */
    suspend fun render(index: Int, widthPx: Int): ImageBitmap
}
