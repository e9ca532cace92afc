/*
 * Resolves a list index to its file name, then applies the key function.
 */
package com.bradania.latex.ui

internal class FileListKey(private val key: (String) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
