package com.bradania.latex.core

/** A rectangle in PDF points, measured from the page's top-left, so y grows downward. */
data class PdfRect(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
) {
    val minX: Double get() = x
    val maxX: Double get() = x + width
    val minY: Double get() = y
    val maxY: Double get() = y + height
}
