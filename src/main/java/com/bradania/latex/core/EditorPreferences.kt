package com.bradania.latex.core

/** The editor's stored preferences: how the source is drawn, not what it says. */
object EditorPreferences {
    /**
     * Stored sizes are clamped to this range, so 40 draws at 28 and 4 draws at 10.
     */
    val fontSizes = 10..28
    const val DEFAULT_FONT_SIZE = 14

    /** The size to draw at: whatever was chosen, kept within [fontSizes], or the default when nothing was. */
    fun fontSize(stored: Int?, fallback: Int = DEFAULT_FONT_SIZE): Int =
        stored?.coerceIn(fontSizes) ?: fallback
}
