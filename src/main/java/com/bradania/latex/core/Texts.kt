package com.bradania.latex.core

object Texts {

    /**
     * Inlined into callers at compile time, so changes need their recompilation.
     */
    const val FOLDER = "texts"
}
