package com.bradania.latex.core

/**
 * Three-way merging planned over git trees. Paths are visited in
 * sorted order; every path the two sides disagree on is either
 * decided into [Plan.writes] or left as a [GitConflict] for the
 * user. When only one side changed a path, that side wins,
 * deletion included.
 */
internal object GitMerge {
    /** Content to write to a path; in a map of writes, null in its place removes the path. */
    class File(val data: ByteArray, val executable: Boolean = false) {
        override fun equals(other: Any?) =
            other is File && other.executable == executable && other.data.contentEquals(data)
        override fun hashCode() = 31 * data.contentHashCode() + executable.hashCode()
        override fun toString() = "File(${data.size} bytes${if (executable) ", executable" else ""})"
    }

    class Plan internal constructor(
        val writes: Map<String, File?>,
        /** the paths that could not be decided, each with the version
         * each side wrote. */
        val conflicts: List<GitConflict>,
    ) {
        /** The planned [writes] combined with the user's answers to
         * [conflicts]: a null answer deletes the path. Keys that are not
         * conflicts are ignored, and a conflict without an answer is
         * left out. */
        fun writes(answers: Map<String, ByteArray?>): Map<String, File?> {
            val all = writes.toMutableMap()
            for (conflict in conflicts) {
                if (conflict.path in answers) {
                    val answer = answers[conflict.path]
                    all[conflict.path] = answer?.let { File(it, conflict.executable) }
                }
            }
            return all
        }
    }

    /** @param read loads a blob's content; whatever it throws propagates. */
    fun plan(
        base: Map<String, GitEntry>,
        ours: Map<String, GitEntry>,
        theirs: Map<String, GitEntry>,
        managedBib: String?,
        read: (GitObjectID) -> ByteArray,
    ): Plan {
        val writes = mutableMapOf<String, File?>()
        val conflicts = mutableListOf<GitConflict>()
        for (path in (base.keys + ours.keys + theirs.keys).sorted()) {
            val baseEntry = base[path]
            val ourEntry = ours[path]
            val theirEntry = theirs[path]
            // Both sides agree: nothing to do.
            if (ourEntry == theirEntry) continue
            // Device-local files are never merged.
            if (GitProjectFiles.isDeviceLocal(path)) continue
            // Symlinks and submodules are left alone.
            if (listOf(baseEntry, ourEntry, theirEntry).any { it != null && !it.isRegular }) {
                continue
            }
            require(GitPath.isSafe(path)) { throw GitError.UnsafePath(path) }
            // The managed bibliography is not merged.
            if (path == managedBib) continue

            // only one side changed: that side's result holds, deletion included
            if (ourEntry == baseEntry) {
                writes[path] = theirEntry?.let { File(read(it.id), it.kind == GitEntry.Kind.EXECUTABLE) }
                continue
            }
            if (theirEntry == baseEntry) continue

            val ourData = if (ourEntry != null) read(ourEntry.id) else null
            val theirData = if (theirEntry != null) read(theirEntry.id) else null
            val executable = (ourEntry ?: theirEntry)?.kind == GitEntry.Kind.EXECUTABLE
            // a missing base merges as empty text
            val baseText = if (baseEntry == null) "" else TextMerge.text(read(baseEntry.id))
            val ourText = ourData?.let { TextMerge.text(it) }
            val theirText = theirData?.let { TextMerge.text(it) }
            if (baseText != null && ourText != null && theirText != null) {
                val result = TextMerge.merge(baseText, ourText, theirText)
                val text = result.text
                if (text != null) {
                    writes[path] = File(text.toByteArray(Charsets.UTF_8), executable)
                    continue
                }
                conflicts += GitConflict(
                    path = path,
                    text = result,
                    ours = ourData,
                    theirs = theirData,
                    executable = executable,
                )
                continue
            }
            conflicts += GitConflict(
                path = path,
                text = null,
                ours = ourData,
                theirs = theirData,
                executable = executable,
            )
        }
        return Plan(writes = writes, conflicts = conflicts)
    }
}
