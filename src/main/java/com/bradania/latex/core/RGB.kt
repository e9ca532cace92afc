package com.bradania.latex.core

import kotlin.math.pow

/**
 * A color in an 8-bit-per-channel sRGB space.
 */
data class RGB(val r: Int, val g: Int, val b: Int) {

    /** `#RRGGBB`. */
    val hex: String get() = "#%02X%02X%02X".format(r, g, b)

    /** Packed opaque ARGB. */
    val argb: Int get() = (0xFF shl 24) or (r shl 16) or (g shl 8) or b

    /** WCAG relative luminance in 0..1. */
    val relativeLuminance: Double
        get() {
            fun channel(value: Int): Double {
                val c = value / 255.0
                // sRGB to linear light: 128 gives 0.502, then about 0.216; 255 gives 1.0.
                return if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
            }
            // The weights sum to 1, so white gives 1.0 and black 0.0.
            return 0.2126 * channel(r) + 0.7152 * channel(g) + 0.0722 * channel(b)
        }

    companion object {
        /** Clamps out-of-range channels instead of masking them. */
        fun of(r: Int, g: Int, b: Int) = RGB(
            r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255)
        )

        /** Accepts only `#RRGGBB`; anything else yields null. */
        fun hex(text: String): RGB? {
            val s = text.trim()
            if (s.length != 7 || s[0] != '#' ||
                s.drop(1).any { !it.isDigit() && it.lowercaseChar() !in 'a'..'f' }
            ) {
                return null
            }
            // Six hex digits fit in 24 bits, so this cannot overflow: `#FF8000` gives 255, 128, 0.
            val v = s.drop(1).toInt(16)
            return RGB((v shr 16) and 255, (v shr 8) and 255, v and 255)
        }
    }
}
