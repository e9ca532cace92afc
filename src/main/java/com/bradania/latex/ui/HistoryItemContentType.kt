package com.bradania.latex.ui

import com.bradania.latex.core.FileVersion

private class HistoryItemContentType(
    private val items: List<FileVersion>
) : (Int) -> Any? {

    /**
     * Reading items[index] still throws for an out-of-range index; every row gets null as content
     * type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
