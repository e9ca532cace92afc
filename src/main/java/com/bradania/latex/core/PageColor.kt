package com.bradania.latex.core

import kotlin.math.ceil
import kotlin.math.roundToInt

/** One of the four built-in papers, or a custom hex. */
class PageColor private constructor(val kind: Kind, private val color: RGB)
{
    enum class Kind(val word: String, val rgb: RGB?)
    {
        PAPER("paper", RGB(255, 255, 255)),
        SEPIA("sepia", RGB(244, 236, 216)),
        GREEN("green", RGB(207, 227, 214)),
        GRAY("gray", RGB(228, 228, 228)),
        CUSTOM("custom", null),
    }

    val rgb: RGB get() = color
    /** The token written back to settings: empty for paper, the word for a preset, the hex for a custom. */
    val stored: String
        get() = when (kind)
        {
            // stored("") maps back to PAPER, so the token round-trips.
            Kind.PAPER -> "" // settings convention: empty = default paper
            Kind.CUSTOM -> color.hex
            else -> kind.word
        }
    val isCustom: Boolean get() = kind == Kind.CUSTOM

    // The tint behind the PDF, and its darker surround; both null on plain paper.
    val tint: RGB?
        get() = if (kind == Kind.PAPER) null else color
    /**
     * Each channel is scaled to 94% and rounded, so sepia (244,236,216) gives (229,222,203).
     */
    val surround: RGB?
        get() = if (kind == Kind.PAPER) null
        else RGB.of((color.r * SURROUND_FACTOR).roundToInt(), (color.g * SURROUND_FACTOR).roundToInt(), (color.b * SURROUND_FACTOR).roundToInt())

    override fun equals(other: Any?): Boolean =
        other is PageColor && other.kind == kind && other.color == color

    override fun hashCode(): Int = 31 * kind.hashCode() + color.hashCode()

    override fun toString(): String = "PageColor(${stored.ifEmpty { "paper" }})"

    companion object
    {
        const val MINIMUM_LUMINANCE = 0.5
        const val SURROUND_FACTOR = 0.94

        // The !! holds because only CUSTOM has a null rgb.
        val PAPER = PageColor(Kind.PAPER, Kind.PAPER.rgb!!)
        val SEPIA = PageColor(Kind.SEPIA, Kind.SEPIA.rgb!!)
        val GREEN = PageColor(Kind.GREEN, Kind.GREEN.rgb!!)
        val GRAY = PageColor(Kind.GRAY, Kind.GRAY.rgb!!)

        /** The built-in presets. */
        val PRESETS = listOf(PAPER, SEPIA, GREEN, GRAY)

        /** "sepia"/"green"/"gray", a hex colour, else paper.
         * @param stored the settings token
         * @return the color */
        fun stored(stored: String?): PageColor
        {
            val token = (stored ?: "").trim()
            if (token.isEmpty()) return PAPER
            val word = token.lowercase()
            // Preset words match case-insensitively; PAPER is skipped because its token is empty,
            // not its word.
            PRESETS.firstOrNull { it.kind != Kind.PAPER && it.kind.word == word }?.let { return it }
            // A hex goes through of(), so it is lifted to readable and becomes the preset whose
            // colour it equals.
            RGB.hex(token)?.let { return of(it) }
            return PAPER
        }

        /** A chosen colour as a page color: a preset when it is one (so the persisted
         * token stays its word), a readable custom otherwise. */
        fun of(chosen: RGB): PageColor
        {
            val rgb = readable(chosen)
            // A CUSTOM is built only here, and only when no preset has the same colour, so a
            // custom never duplicates a preset.
            return PRESETS.firstOrNull { it.color == rgb } ?: PageColor(Kind.CUSTOM, rgb)
        }

        /** Lift a colour to [MINIMUM_LUMINANCE] when it is too dark to keep the reader
         * readable — by bisecting for the least blend with white that reaches it.
         * A pale colour passes through untouched. */
        fun readable(chosen: RGB): RGB
        {
            if (chosen.relativeLuminance >= MINIMUM_LUMINANCE) return chosen
            var low = 0.0
            var high = 1.0
            // 24 halvings narrow the weight to about 6e-8, far below one channel step of 1/255.
            repeat(24) {
                val mid = (low + high) / 2
                if (mixed(chosen, mid).relativeLuminance >= MINIMUM_LUMINANCE) high = mid else low = mid
            }
            // high always reaches the minimum, since it starts at 1.0, which is pure white.
            return mixed(chosen, high)
        }

        private fun mixed(rgb: RGB, weight: Double): RGB = RGB.of(
            mixedChannel(weight, rgb.r),
            mixedChannel(weight, rgb.g),
            mixedChannel(weight, rgb.b),
        )

        // Rounding up means any positive weight lifts a dark channel: 0 at weight 0.5 gives 127.5
        // → 128, and weight 1 gives 255.
        private fun mixedChannel(w: Double, c: Int): Int =
            ceil(c + (255 - c) * w).toInt()
    }
}
