package com.bradania.latex.core

/** LaTeX source for plain text and citations. */
object LaTeXText {
    /** The text with LaTeX's special characters escaped, so it typesets as written. */
    fun escape(text: String): String = buildString {
        for (c in text) {
            when (c) {
                '\\' -> append("\\textbackslash{}")
                '^' -> append("\\textasciicircum{}")
                '~' -> append("\\textasciitilde{}")
                '{', '}', '$', '&', '#', '%', '_' -> append('\\').append(c)
                else -> append(c)
            }
        }
    }

    /** `\cite{key}`, naming the page when one is given. */
    fun cite(key: String, page: String?): String =
        if (page.isNullOrBlank()) "\\cite{$key}" else "\\cite[p.~${escape(page.trim())}]{$key}"

    /** The quoted text followed by its citation; null when there is nothing to quote. */
    fun quote(text: String, key: String, page: String?): String? {
        val quoted = text.trim().ifEmpty { return null }
        return "``${escape(quoted)}'' ${cite(key, page)}"
    }
}
