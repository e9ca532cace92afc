package com.bradania.latex.core

/** Adds a missing bibliography to a `.tex`, in the style the file already uses. */
object BibliographyLine {
    /**
     * The edit (if any) that adds [bib] to `main`: an `\addbibresource` line when the file uses
     * biblatex, otherwise an entry in the file's last `\bibliography{}` or a new one before
     * `\end{document}`. An existing `\bibliography{}` entry counts with or without the `.bib`
     * extension. Returns null when [bib] is already there or there is no place to add it.
     */
    fun missing(main: String, bib: String): Change? {
        // Matching runs on the masked text but cuts main at the same indices, so both must line
        // up.
        val m = TeXSource.masked(main)
        val base = bib.removeSuffix(".bib")
        val addbibs = ADD.findAll(m).toList()
        val bibcmds = BIBLIOGRAPHY.findAll(m).toList()
        // The \addbibresource form needs the exact name with the extension.
        if (addbibs.any { it.groupValues[1].trim() == bib }) return null
        if (bibcmds.any { cmd -> cmd.groupValues[1].split(',').any { it.trim() == base || it.trim() == bib } }) return null

        // biblatex style applies when the file already has \addbibresource or loads biblatex.
        return if (addbibs.isNotEmpty() || BIBLATEX.containsMatchIn(m)) {
            val line = "\\addbibresource{$bib}"
            val last = addbibs.lastOrNull()
            if (last != null) {
                val end = TeXSource.lineEnd(m, last.range.last)
                Change(line, main.substring(0, end) + "\n" + line + main.substring(end))
            } else {
                val begin = m.indexOf("\\begin{document}")
                // With no \addbibresource yet, the line goes in the preamble, just before
                // \begin{document}.
                if (begin < 0) null else Change(line, main.substring(0, begin) + line + "\n" + main.substring(begin))
            }
        } else {
            val last = bibcmds.lastOrNull()
            if (last != null) {
                val keys = last.groupValues[1]
                // Appends to the last list: "refs" with extra.bib becomes "refs,extra".
                val newKeys = if (keys.isBlank()) base else "${keys.trimEnd()},$base"
                val command = "\\bibliography{$newKeys}"
                val g = last.groups[1]!!
                // Replaces only the brace contents, keeping the closing brace and everything after
                // it.
                Change(command, main.substring(0, minOf(g.range.first, last.range.last)) + newKeys + main.substring(last.range.last))
            } else {
                val end = m.lastIndexOf("\\end{document}")
                if (end < 0) null else {
                    // A plain style is added only when the file sets none.
                    val style = if (m.contains("\\bibliographystyle")) "" else "\\bibliographystyle{plain}\n"
                    val line = "${style}\\bibliography{$base}"
                    // Keeps the new lines from running on from the text before \end{document}.
                    val sep = if (main.substring(0, end).isNotEmpty() && !main.substring(0, end).endsWith("\n")) "\n" else ""
                    Change(line, main.substring(0, end) + sep + line + "\n" + main.substring(end))
                }
            }
        }
    }

    /**
     * [line] is the added command; [text] is the whole updated file.
     */
    class Change(val line: String, val text: String)

    private val ADD = Regex("""\\addbibresource\s*(?:\[[^\]]*\])?\s*\{([^}]*)\}""")
    private val BIBLIOGRAPHY = Regex("""\\bibliography\s*\{([^}]*)\}""")
    private val BIBLATEX = Regex("""\\usepackage\s*(?:\[[^\]]*\])?\s*\{[^}]*\bbiblatex\b[^}]*\}""")
}
