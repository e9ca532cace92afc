/*
 * Maps a list index to the content type of its item; an index outside items throws.
 */
package com.bradania.latex.ui

internal class CiteDialogItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
