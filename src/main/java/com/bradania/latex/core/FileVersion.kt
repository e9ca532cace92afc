package com.bradania.latex.core

/**
 * As a data class, two versions are equal only when file, time, origin and contentID all match.
 */
data class FileVersion(
    val file: String,
    val at: Long,
    val origin: Origin,
    val contentID: String,
) {
    /** Who produced this version. */
    sealed interface Origin {
        data class Device(
            val reason: HistoryStore.Reason,
            /** The moment of the version this one was restored from, if any. */
            val restoredFrom: Long?,
        ) : Origin
    }
}
