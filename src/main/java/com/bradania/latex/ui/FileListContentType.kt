/*
 * Resolves a list index to its file name, then applies the content-type function.
 */
package com.bradania.latex.ui

internal class FileListContentType(private val contentType: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
