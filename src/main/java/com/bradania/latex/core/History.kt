package com.bradania.latex.core

/** The versions of a file from every source, newest first. */
fun List<VersionSource>.versions(file: String): List<FileVersion> =
    flatMap { it.versions(file) }.sortedByDescending { it.at }

/**
 * The contents a version points at, asking the sources in order;
 * the last failure is thrown when none can read it.
 */
fun List<VersionSource>.contents(version: FileVersion): ByteArray {
    var failure: Exception? = null
    for (source in this) {
        try {
            source.contents(version)?.let { return it }
        } catch (error: Exception) {
            // Only the last failure is kept; earlier ones are dropped.
            failure = error
        }
    }
    // With no sources nothing was tried, so Damaged is thrown.
    throw failure ?: HistoryError.Damaged()
}
