/*
 * Lists the files, editor and PDF panes, each mapped to its own label from the given texts.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.Texts

// Which single pane is showing.
enum class Pane {
    FILES,
    EDITOR,
    PDF;

    fun label(t: Texts): String = when (this) {
        FILES -> t.paneFiles
        EDITOR -> t.paneEditor
        PDF -> t.panePdf
    }
}
