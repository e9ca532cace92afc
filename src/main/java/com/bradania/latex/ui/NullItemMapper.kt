/*
 * Supplies a mapper that ignores its item and always returns null.
 */
package com.bradania.latex.ui

@Suppress("NOTHING_TO_INLINE", "FunctionName")
@PublishedApi
internal inline fun NullItemMapper(): (Any?) -> Any? = { null }
