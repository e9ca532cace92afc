package com.bradania.latex.core

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

/**
 * Snapshot of a project's source files: every regular file under the
 * project directory, skipping hidden entries and build products.
 *
 * All paths are forward-slash relative and kept in sorted order.
 */
class ProjectSnapshot(val files: Map<String, ByteArray>) {

    /** path → hex SHA-256 digest. */
    val manifest: Map<String, String> get() = files.mapValues { sha256(it.value) }

    class TooLarge : Exception("project too large")

    companion object {
        private const val MAX_TOTAL = 500L * 1024 * 1024

        fun sha256(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(data).hex()

        fun read(directory: File, mainStem: String?, maxBytes: Long = MAX_TOTAL): ProjectSnapshot {
            var total = 0L
            // The sorted map keeps paths, and so the manifest, in a deterministic order.
            val result = sortedMapOf<String, ByteArray>()
            for ((relativePath, file) in sources(directory, mainStem)) {
                val data = file.readBytes()
                total += data.size
                // The total includes the current file, so the file that crosses maxBytes aborts
                // the whole read.
                if (total > maxBytes) throw TooLarge() // OOM guard: 500 MB ceiling
                result[relativePath] = data
            }
            return ProjectSnapshot(result)
        }

        fun paths(directory: File, mainStem: String?): List<String> =
            sources(directory, mainStem).map { it.first }.sorted()

        /**
         * The source enumeration shared by read() and paths(): skips
         * dot-directories, symlinked files, anything whose canonical
         * path lies outside the root, and build products.
         */
        private fun sources(directory: File, mainStem: String?): List<Pair<String, File>> {
            // The root is canonical so that the prefix test compares it with canonical file paths.
            val root = directory.canonicalFile
            return root.walkTopDown()
                .onEnter { it == root || !it.name.startsWith(".") } // subtree-prune .git etc.
                .filter { it.isFile && !Files.isSymbolicLink(it.toPath()) }
                .mapNotNull { file ->
                    val canonical = file.canonicalFile
                    // The separator is appended so that a sibling such as "proj2" does not pass as
                    // lying under "proj".
                    if (!canonical.path.startsWith(root.path + File.separator)) return@mapNotNull null
                    // Forward slashes are used on every platform.
                    val relativePath = canonical.relativeTo(root).invariantSeparatorsPath
                    if (isBuildProduct(relativePath, mainStem)) null
                    else relativePath to canonical
                }
                .toList()
        }

        /** Hidden files, known build outputs, and the main document's
         *  PDF at the project root. */
        fun isBuildProduct(relativePath: String, mainStem: String?): Boolean {
            val name = relativePath.substringAfterLast('/')
            if (name.startsWith(".")) return true
            if (BuildFiles.matches(name)) return true
            // The absence of a slash limits this rule to the project root. A same-named PDF in a
            // subdirectory is kept.
            if (mainStem != null && "/" !in relativePath && name == "$mainStem.pdf") return true
            return false
        }
    }
}
