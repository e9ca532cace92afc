/*
 * Adapts a per-item key selector into a lookup by list position; an out-of-range position throws.
 */
package com.bradania.latex.ui

@Suppress("NOTHING_TO_INLINE", "FunctionName")
@PublishedApi
internal inline fun ItemKeyAt(
    crossinline key: (Any?) -> Any,
    items: List<Any?>,
): (Int) -> Any = { position -> key(items[position]) }
