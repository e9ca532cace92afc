/*
 * Holds shared constants and a set of special integer identifiers.
 */
package com.bradania.latex.core

object TexTeller {
    const val START = 2

    const val END = 2

    const val MAXIMUM_TOKENS = 256

    internal val special = setOf(0, 1, START, 3, 4)
}
