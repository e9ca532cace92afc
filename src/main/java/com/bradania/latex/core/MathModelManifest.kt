package com.bradania.latex.core

import kotlinx.serialization.Serializable

/**
 * What the model package contains: every file it is made of, with the size and
 * SHA-256 digest each one must have.
 */
@Serializable
data class MathModelManifest(
    /** The version of this format; only 1 is understood. */
    val format: Int,
    /** Which model the package holds. */
    val id: String,
    /** The runtime build the model is meant for. */
    val runtime: String,
    val source: String,
    val licence: String,
    val files: List<File>,
) {
    @Serializable
    data class File(val path: String, val size: Long, val sha256: String)

    val totalSize: Long get() = files.sumOf { it.size }

    /** Why a model artefact isn't trusted, or couldn't be read. */
    class Problem(val kind: Kind, val detail: String = "") : Exception("$kind $detail") {
        enum class Kind { UNREADABLE, UNKNOWN_FORMAT, UNSAFE_PATH, DIGEST_MISMATCH, SIZE_MISMATCH, WRONG_MODEL }
    }

    companion object {
        @Throws(Problem::class)
        fun decode(data: ByteArray): MathModelManifest {
            val manifest = try {
                tolerantJson.decodeFromString(serializer(), data.decodeToString())
            } catch (e: Throwable) {
                // Every parse failure becomes UNREADABLE with no detail; the cause is dropped.
                throw Problem(Problem.Kind.UNREADABLE)
            }
            if (manifest.format != 1) throw Problem(Problem.Kind.UNKNOWN_FORMAT, "${manifest.format}")
            manifest.files.forEach { entry ->
                if (!isSafe(entry.path)) throw Problem(Problem.Kind.UNSAFE_PATH, entry.path)
                // A digest must be exactly 64 hex digits, in either case; a negative size counts
                // as unreadable, not as a size mismatch.
                if (entry.size < 0 || entry.sha256.length != 64 || !entry.sha256.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
                    throw Problem(Problem.Kind.UNREADABLE, entry.path)
                }
            }
            return manifest
        }

        /** A relative path that cannot escape the directory it is placed in. */
        internal fun isSafe(path: String): Boolean {
            if (path.isEmpty() || path.startsWith("/") || path.contains('\\')) return false
            // Splitting on '/' leaves an empty segment for "a//b" or a trailing slash, so those
            // fail too; "lib/model.bin" passes, "lib/../x" does not.
            return path.split('/').all { it.isNotEmpty() && it != "." && it != ".." }
        }
    }
}
