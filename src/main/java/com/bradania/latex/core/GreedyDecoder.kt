package com.bradania.latex.core

/**
 * Composes a math region from a model's tokens, one most likely
 * token at a time, and notices when the model falls into a loop.
 */
object GreedyDecoder {
    data class Outcome(
        val tokens: List<Int>,
        // the run was cut off at a repeating tail
        val runaway: Boolean,
    )

    /**
     * The token string a step function produces, stopped as soon as
     * a repeat run can be recognized, the token budget is spent, or
     * the end token appears. `step` gets the previous token and the
     * step index and returns the next token id; the start token is
     * not part of the returned string.
     */
    fun decode(
        start: Int,
        end: Int,
        maximum: Int,
        step: (previous: Int, index: Int) -> Int,
    ): Outcome {
        var tokens = mutableListOf<Int>()
        var current = start
        /**
         * At most maximum - 1 tokens come back; a maximum of 1 or less returns an empty list.
         */
        for (index in 0 until maximum - 1) {
            current = step(current, index)
            // The end token stops the run and is never added.
            if (current == end) break
            tokens.add(current)
            // A runaway cycle is visible as the final tokens being one
            // short phrase repeated twelve times.
            if (runaway(tokens)) return Outcome(tokens, true)
        }
        return Outcome(tokens, false)
    }

    /** Whether the tail is a phrase of 1 to 8 tokens repeated twelve times. */
    fun runaway(ids: List<Int>): Boolean {
        val maxLength = 9
        for (length in 1 until maxLength) {
            val need = length * 12
            // Longer phrases need even more tokens, so once this length does not fit, none will.
            if (ids.size < need) return false
            val base = ids.size - need
            // Each tail token must match the token at the same place in the first copy; length 2
            // checks the last 24.
            if ((0 until need).all { ids[base + it] == ids[base + it % length] }) return true
        }
        return false
    }
}
