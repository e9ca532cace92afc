package com.bradania.latex.core

/**
 * A collection references are searched in.
 */
interface CitationSource {
    /** A short name for the collection. */
    val id: String
    /** The references matching the text, at most {@code limit} of them. */
    fun citations(matching: String, limit: Int): List<Citation>
    /** The writer picked this reference; does nothing by default. */
    fun picked(citation: Citation) {}
}
