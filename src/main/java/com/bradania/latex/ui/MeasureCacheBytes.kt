package com.bradania.latex.ui

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Measures the size of the cache in bytes. */
suspend fun measureCacheBytes(cache: File): Long = bytes(cache)

/** The total size of the files under [dir]; 0 when it is missing. */
internal suspend fun bytes(dir: File): Long = withContext(Dispatchers.IO) {
    dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}
