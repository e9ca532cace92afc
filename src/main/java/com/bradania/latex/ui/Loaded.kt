package com.bradania.latex.ui

import com.bradania.latex.core.LineDiff

private sealed interface Loaded {
    /**
     * One shared object, since unreadable content carries no data.
     */
    data object Unreadable : Loaded

    class Diff(val data: ByteArray, val hunks: List<LineDiff.Hunk>) : Loaded
}
