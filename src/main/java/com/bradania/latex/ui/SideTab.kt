/*
 * Lists the side panel's three tabs, each mapped to its label in Texts.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.Texts

/** Tabs of the side panel. */
enum class SideTab {
    FILES, OUTLINE, SEARCH;

    /**
     * Exhaustive when, so a new tab needs a label here.
     */
    fun label(t: Texts): String = when (this) {
        FILES -> t.paneFiles
        OUTLINE -> t.paneOutline
        SEARCH -> t.paneSearch
    }
}
