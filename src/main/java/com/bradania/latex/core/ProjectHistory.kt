package com.bradania.latex.core

/**
 * The per-project view over a [HistoryStore], exposed as the [VersionSource]
 * the timeline compares.
 */
class ProjectHistory(
    val store: HistoryStore,
    val project: String
) : VersionSource {

    /**
     * Versions keep the order the store returns them in.
     */
    override fun versions(file: String): List<FileVersion> =
        store.versions(project, file).map { it.toFileVersion() }

    /**
     * Looks contents up by content ID alone, so the project plays no part; returns null when the
     * store has nothing for it.
     */
    override fun contents(version: FileVersion): ByteArray? = store.contents(version.contentID)

    /** Records one file's contents; returns null if the store fails. */
    fun record(
        file: String, contents: ByteArray, reason: HistoryStore.Reason,
        coalesce: Boolean = false, from: Long? = null
    ): FileVersion? = runCatching { store.record(project, file, contents, reason, coalesce, from) }
        .getOrNull()?.toFileVersion()

    /**
     * Records every file in one call, returning the count the store reports,
     * or 0 if the store fails.
     */
    fun record(files: Map<String, ByteArray>, reason: HistoryStore.Reason): Int =
        runCatching { store.record(project, files, reason) }.getOrDefault(0)

    /**
     * Every version becomes a Device origin carrying the store's reason and source.
     */
    private fun HistoryStore.Version.toFileVersion(): FileVersion =
        FileVersion(file, at, FileVersion.Origin.Device(reason, from), sha256)
}
