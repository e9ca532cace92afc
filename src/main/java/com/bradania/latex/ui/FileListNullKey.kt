/*
 * Returns null for every file name, whatever the name is.
 */
package com.bradania.latex.ui

internal object FileListNullKey : (String) -> Any? {
    override fun invoke(item: String): Any? = null
}
