package com.bradania.latex.core

/**
 * A TeX engine. `id` is the name a configuration selects it by,
 * `displayName` the name shown to the user.
 */
enum class TeXEngine(val id: String, val displayName: String) {
    /**
     * Ids must stay lowercase, because ofConfig lowercases its input before comparing, e.g.
     * "XeLaTeX" matches xelatex.
     */
    PDFLATEX("pdflatex", "pdfLaTeX"),
    XELATEX("xelatex", "XeLaTeX"),
    LUALATEX("lualatex", "LuaLaTeX"),
    UPLATEX("uplatex", "upLaTeX"),
    PLATEX("platex", "pLaTeX"),
    LATEX("latex", "LaTeX"),
    ;

    companion object {
        /** The engine whose id matches `compiler`, ignoring case; null if none. */
        fun ofConfig(compiler: String?): TeXEngine? =
            compiler?.lowercase()?.let { id -> entries.find { it.id == id } }
    }
}
