package com.bradania.latex.ui

import java.io.File

/** Removes the cache, then reports what (if anything) is left. */
internal suspend fun deleteCacheAndMeasure(cache: File): Long {
    cache.deleteRecursively()
    // Measuring again reports any leftovers, whether or not the deletion fully succeeded.
    return bytes(cache)
}
