package com.bradania.latex.ui

/** The dialogs the editor can open. */
enum class EditorDialog {
    /**
     * Entry order sets ordinal and values() order.
     */
    FIGURE,
    TABLE,
    WORDS,
}
