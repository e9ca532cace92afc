package com.bradania.latex.core

/** What belongs to a build rather than to the paper. */
object BuildFiles {
    val SUFFIXES = listOf(
        "aux", "log", "toc", "lof", "lot", "out", "dvi", "xdv", "synctex", "synctex.gz", "synctex(busy)",
        "blg", "bcf", "run.xml", "idx", "ind", "ilg", "glo", "gls", "glg", "nav", "snm", "vrb",
        "fls", "fdb_latexmk",
    )

    /**
     * Case-insensitive, and compound suffixes match whole: "paper.synctex.gz".
     */
    fun matches(name: String): Boolean = SUFFIXES.any { name.lowercase().endsWith(".$it") }
}
