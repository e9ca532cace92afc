package com.bradania.latex.ui

import com.bradania.latex.core.FileVersion

/**
 * Looks up the version at index and hands both to key; index must lie within items.
 */
private class HistoryItemKey(
    private val key: (Int, FileVersion) -> Any,
    private val items: List<FileVersion>
) : (Int) -> Any {

    override fun invoke(index: Int) = key(index, items[index])
}
