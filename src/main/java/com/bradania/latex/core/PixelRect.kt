package com.bradania.latex.core

/** A rectangle in pixel coordinates. */
data class PixelRect(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
