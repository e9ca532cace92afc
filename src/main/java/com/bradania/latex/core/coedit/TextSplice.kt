/*
 * Immutable value holding a start index, a delete count and insert text.
 */
package com.bradania.latex.core.coedit

data class TextSplice(val start: Int, val delete: Int, val insert: String)
