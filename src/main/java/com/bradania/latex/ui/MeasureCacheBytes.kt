package com.bradania.latex.ui

import java.io.File

/** Measures the size of the cache in bytes. */
suspend fun measureCacheBytes(cache: File): Long = bytes(cache)
