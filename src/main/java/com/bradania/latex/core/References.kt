package com.bradania.latex.core

import java.text.Normalizer

/**
 * A blank DOI becomes null, so entries without a real DOI never match each other on DOI.
 */
internal val BibEntry.doi: String?
    get() = fields["doi"]?.let(TeXSource::plain)?.let { PaperMatch.normalizedDoi(it) }?.takeIf(String::isNotEmpty)

/** Trims Unicode white space: tab to carriage return, NEL, and the space, line and paragraph separators. */
internal fun String.trimBlank(): String = trim {
    it in '\t'..'\r' || it == '\u0085' || Character.getType(it).let { type ->
        type == Character.SPACE_SEPARATOR.toInt() || type == Character.LINE_SEPARATOR.toInt() ||
            type == Character.PARAGRAPH_SEPARATOR.toInt()
    }
}

fun swiftOrder(a: String, b: String): Int {
    // Orders by Unicode scalar value after NFC normalization, as Swift compares strings; UTF-16 code unit
    // order differs for characters above U+FFFF.
    val left = Normalizer.normalize(a, Normalizer.Form.NFC).codePoints().iterator()
    val right = Normalizer.normalize(b, Normalizer.Form.NFC).codePoints().iterator()
    while (left.hasNext() && right.hasNext()) {
        // U+FFFD sorts before an emoji here, but after it in UTF-16 order, because the emoji is a
        // surrogate pair starting at 0xD83D.
        val difference = left.nextInt().compareTo(right.nextInt()); if (difference != 0) return difference
    }
    // A shared prefix ends; the shorter sorts first.
    return left.hasNext().compareTo(right.hasNext())
}
