package com.bradania.latex.core

/**
 * The pairing code a reader shows — ten characters, from an alphabet without I, L, O or U,
 * so it survives being read off one screen and typed into another. Written `XXXX-XXXX-XX`.
 */
object FamilyCode {

    /**
     * This is 32 characters. U has no mapping below, so a typed U is rejected.
     */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private const val LENGTH = 10

    /**
     * Includes the fullwidth hyphen and the katakana long mark, which some keyboards give for a
     * dash.
     */
    private val DASHES = setOf('-', '‐', '‑', '–', '—', '－', 'ー')

    /**
     * The canonical form of what [input] means, or null when it does not mean one — not
     * [LENGTH] characters long, or containing something that is not a code character.
     *
     * Whitespace and dashes are dropped, fullwidth characters become their ASCII forms,
     * letters are uppercased, and I and L read as 1, O as 0: the dash their keyboard has
     * is not the one we would have drawn, but is still a dash.
     */
    fun normalize(input: String): String? {
        val out = StringBuilder()
        for (raw in input) {
            if (raw.isWhitespace() || raw in DASHES) continue
            // Subtracting 0xFEE0 maps fullwidth to ASCII. For example, 'Ａ' (U+FF21) becomes 'A'
            // (U+0041).
            val c = when (raw) {
                // A fullwidth alphanumeric types as what it already is — left in, it is the
                // one thing this function refuses, which is the worst answer for a care-
                // fully typed code.
                in '\uFF10'..'\uFF19', in '\uFF21'..'\uFF3A', in '\uFF41'..'\uFF5A' ->
                    (raw - 0xFEE0).toChar()
                else -> raw
            }
            // This runs after the fullwidth step, so 'ｏ' becomes 'O' and then '0'.
            out.append(when (c.uppercaseChar()) {
                'I', 'L' -> '1'
                'O' -> '0'
                else -> c.uppercaseChar()
            })
        }
        val code = out.toString()
        // The length is checked after dashes are dropped. For example, "abcd-efgh-jk" (12
        // characters) gives "ABCDEFGHJK".
        return code.takeIf { it.length == LENGTH && it.all { c -> c in ALPHABET } }
    }

    /**
     * Groups a ten-character code as `XXXX-XXXX-XX`; anything else is returned unchanged.
     */
    fun display(code: String): String = when {
        // This only groups the characters and does not check them against the alphabet.
        code.length != LENGTH -> code
        else -> "${code.substring(0, 4)}-${code.substring(4, 8)}-${code.substring(8)}"
    }
}
