package com.bradania.latex.core

import kotlin.text.CharCategory

// Leading and trailing runs of tabs and space separators stripped, interior kept.
internal fun String.trimSpaces(): String {
    var first = 0
    var last = length - 1
    var trimming = true
    while (first <= last) {
        val c = this[if (trimming) first else last]
        // Only tab and Zs characters count, so line breaks stay. All-space input gives "".
        val space = c == '\t' || c.category == CharCategory.SPACE_SEPARATOR
        if (trimming) {
            if (space) first++ else trimming = false
        } else {
            if (space) last-- else break
        }
    }
    return substring(first, last + 1)
}
