package com.bradania.latex.core

/** One point of a drawn stroke, in the pixels of the drawing's image. */
data class MathPoint(val x: Double, val y: Double) {
    constructor(x: Float, y: Float) : this(x.toDouble(), y.toDouble())
}
