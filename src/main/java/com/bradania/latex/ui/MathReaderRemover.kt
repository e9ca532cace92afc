package com.bradania.latex.ui

/** Bound reference to [MathReader.remove]. */
private class MathReaderRemover(private val receiver: MathReader) : () -> Unit {
    /**
     * Lets the receiver be passed wherever a plain () -> Unit is expected.
     */
    override fun invoke() = receiver.remove()
}
