/*
 * Maps a list index to the key of its item; an index outside items throws.
 */
package com.bradania.latex.ui

internal class ConnectDialogItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
