package com.bradania.latex.core

/**
 * A PDF page's look, reduced to the two knobs a [PageColor] plus dark mode actually drive:
 * whether the page is darkened, and the tint behind transparent pixels.
 * Equality is by the darkened state and the tint.
 */
class PDFPageLook(val darkened: Boolean, val pageColor: PageColor) {

    /** Tint under transparent pixels; null when darkened or on plain paper. */
    val tint: RGB?
        get() = if (darkened) null else pageColor.tint

    /**
     * Compares tint, not pageColor: tint is null when darkened, so every darkened look is equal
     * whatever its paper.
     */
    override fun equals(other: Any?): Boolean =
        other is PDFPageLook && other.darkened == darkened && other.tint == tint

    override fun hashCode(): Int = 31 * darkened.hashCode() + (tint?.hashCode() ?: 0)

    companion object {
        // Under DARK_MATRIX, black maps to 0.875 × 255 = 223.125 and white to 0.110 × 255 = 28.05;
        // the alpha row is left unscaled.
        const val INK_LEVEL: Double = 0.875
        const val PAPER_LEVEL: Double = 0.110

        val WHITE_PAPER: PDFPageLook = PDFPageLook(false, PageColor.PAPER)

        /**
         * 4×5 colour matrix for the darkened page (rows r,g,b,a of (r,g,b,alpha,offset)):
         * inverts the colours, then scales the colour rows by 0.765 and lifts them by 28.05.
         */
        val DARK_MATRIX: List<Double> = listOf(
            listOf(1.0 / 3, -2.0 / 3, -2.0 / 3, 0.0, 255.0),
            listOf(-2.0 / 3, 1.0 / 3, -2.0 / 3, 0.0, 255.0),
            listOf(-2.0 / 3, -2.0 / 3, 1.0 / 3, 0.0, 255.0),
            listOf(0.0, 0.0, 0.0, 1.0, 0.0),
        ).flatMapIndexed { row, values ->
            if (row == 3) values
            else values.mapIndexed { column, value -> value * 0.765 + if (column == 4) 28.05 else 0.0 }
        }
    }
}
