/*
 * Adapts a per-item type selector into a lookup by list position, where the type may be null.
 */
package com.bradania.latex.ui

@Suppress("NOTHING_TO_INLINE", "FunctionName")
@PublishedApi
internal inline fun ItemTypeAt(
    crossinline type: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { position -> type(items[position]) }
