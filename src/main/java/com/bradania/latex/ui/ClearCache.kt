package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes the cache off the main thread, then stores what is left, clears the
 *  busy marker and marks "cache" as done. */
private suspend fun clearCache(
    cache: File,
    cacheBytes: MutableState<Long>,
    busy: MutableState<String?>,
    done: MutableState<String?>,
) {
    // Deletion and measuring run on IO, and the state writes below happen back on the caller's
    // context.
    val left = withContext(Dispatchers.IO) { deleteCacheAndMeasure(cache) }
    cacheBytes.value = left
    busy.value = null
    done.value = "cache"
}
