/*
 * Keeps a per-project history of file contents on disk: each recorded version becomes one JSON
 * line appended to projects/<project>.jsonl under root, and its bytes are deflated into objects/
 * at a path split from the content hash, so identical contents share one object. Every public
 * method is synchronized, and most first pass through prepared(), which checks format.json once
 * and caches the answer. Logs are read lazily into the logs map and kept in step with their files
 * by append and rewrite. record calls prune at most once per PRUNE_INTERVAL; prune trims the logs
 * to what HistoryPrune.kept returns and then deletes every object file whose hash no loaded log
 * holds.
 */
package com.bradania.latex.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Safe file version history: one append-only log per project and one
 * content-addressed object directory, in an ordinary folder. Object files are
 * raw-deflate packs.
 */
class HistoryStore(
    val root: File,
    limits: Limits = Limits.STANDARD,
) {
    data class Limits(
        val days: Int,
        val bytes: Long,
    ) {
        companion object {
            /**
             * 30 days and 500 × 1,048,576 = 524,288,000 bytes.
             */
            val STANDARD = Limits(30, 500L * 1_048_576)
        }
    }

    enum class Reason(
        val wire: String,
    ) {
        SAVE("save"),
        COMPILE("compile"),
        OPEN("open"),
        OUTSIDE("outside"),
        RESTORE("restore"),
        ;

        companion object {
            /**
             * Returns null for an unknown wire string, which makes Version.of reject the line.
             */
            fun of(wire: String) = entries.find { it.wire == wire }
        }
    }

    data class Version(
        val at: Long,
        val file: String,
        val sha256: String,
        val stored: Long,
        val reason: Reason,
        val from: Long? = null,
    ) {
        /**
         * Keys are put in alphabetical order, and "from" is left out when null; for example
         * {"at":1000,"file":"a.tex","reason":"save","sha256":"…","stored":812}.
         */
        val line: String
            get() =
                JsonObject(
                    buildMap<String, kotlinx.serialization.json.JsonElement> {
                        put("at", JsonPrimitive(at))
                        put("file", JsonPrimitive(file))
                        if (from != null) put("from", JsonPrimitive(from))
                        put("reason", JsonPrimitive(reason.wire))
                        put("sha256", JsonPrimitive(sha256))
                        put("stored", JsonPrimitive(stored))
                    },
                ).toString()

        companion object {
            // Yields null for any malformed line: bad JSON, a missing required key, a number given
            // as a string or the reverse, or an unknown reason; only "from" may be absent.
            fun of(line: String): Version? =
                runCatching {
                    val obj = Json.parseToJsonElement(line).jsonObject
                    fun text(name: String) = obj[name]?.jsonPrimitive?.run { require(isString); content }

                    fun number(name: String) = obj[name]?.jsonPrimitive?.run { require(!isString); long }
                    Version(
                        at = number("at")!!,
                        file = text("file")!!,
                        sha256 = text("sha256")!!,
                        stored = number("stored")!!,
                        reason = Reason.of(text("reason")!!)!!,
                        from = number("from"),
                    )
                }.getOrNull()
        }
    }

    /**
     * Volatile so a new value set outside the synchronized methods is seen by the next prune.
     */
    @Volatile
    var limits: Limits = limits

    /**
     * Null until prepared() first runs; after that the result is reused, so format.json is never
     * read again by this instance.
     */
    private var usable: Boolean? = null
    /**
     * Null until the first prune, so the first recorded version of this instance always prunes.
     */
    private var lastPrune: Long? = null
    /**
     * Loaded logs by project name, each oldest first in log order.
     */
    private val logs = HashMap<String, MutableList<Version>>()

    /** Keeps version [contents] under [reason]; returns the recorded version, or null when nothing is kept. */
    @Synchronized
    fun record(
        project: String,
        file: String,
        contents: ByteArray,
        reason: Reason,
        coalesce: Boolean = false,
        from: Long? = null,
        now: Long = nowSeconds(),
    ): Version? {
        // An unusable store, an invalid project name or contents over 4 MiB (for example 4,194,305
        // bytes) record nothing.
        if (!prepared() || !isName(project) || contents.size > MAX_FILE_BYTES) {
            return null
        }
        val sha = ProjectSnapshot.sha256(contents)
        val log = log(project)
        // The most recent version of this file, because logs are oldest first.
        val previous = log.lastOrNull { it.file == file }
        // Unchanged contents are never recorded again, whatever the reason.
        if (previous?.sha256 == sha) {
            return null
        }
        // With a save at 1000, a coalescing save at 1200 is dropped (200 < 300) and one at 1300 is
        // kept; only a previous SAVE counts.
        if (coalesce && previous != null && previous.reason == Reason.SAVE && now - previous.at < SAVE_INTERVAL) {
            return null
        }
        // The object is written before the log line, so the log never names an object that was not
        // yet stored.
        val version = Version(now, file, sha, stored = store(contents, sha), reason, from)
        append(version, project)
        pruneIfDue(now)
        return version
    }

    /** Keeps a snapshot of all [files]; returns how many versions were recorded. */
    @Synchronized
    fun record(
        project: String,
        files: Map<String, ByteArray>,
        reason: Reason,
        now: Long = nowSeconds(),
    ): Int =
        files.keys
            .sorted()
            .count { name -> record(project, name, files.getValue(name), reason, now = now) != null }

    /** The retained versions of a file, newest first. */
    @Synchronized
    fun versions(
        project: String,
        file: String,
    ): List<Version> =
        if (!prepared() || !isName(project)) {
            emptyList()
        } else {
            // The log is oldest first, so reversing gives newest first.
            log(
                project,
            ).asSequence().filter { it.file == file }.toList().reversed()
        }

    /** The stored contents of a version. Throws when the object is missing or damaged. */
    @Synchronized
    fun contents(sha256: String): ByteArray {
        if (!prepared()) {
            // Thrown also when format.json is unreadable, because prepared() then reports false.
            throw HistoryError.LaterFormat()
        }
        // readBytes throws when the object file is missing; the hash check below catches contents
        // that unpack but differ.
        val contents = unpack(root.resolve(objectPath(sha256)).readBytes())
        if (ProjectSnapshot.sha256(contents) != sha256) {
            throw HistoryError.Damaged()
        }
        return contents
    }

    /** Bytes the object store takes up. */
    @Synchronized
    fun usage(): Long = root.resolve("objects").walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /** Trims the logs to the time and size limits and deletes objects no log still holds. */
    @Synchronized
    fun prune(now: Long = nowSeconds()) {
        if (!prepared()) {
            return
        }
        // Set on explicit calls too, so pruneIfDue then waits a full interval again.
        lastPrune = now
        root
            .resolve("projects")
            .listFiles()
            ?.forEach { file ->
                if (file.name.endsWith(".jsonl") && isName(file.name.removeSuffix(".jsonl"))) {
                    // Every log on disk is loaded first, because removeUnheld only counts hashes
                    // in loaded logs and would otherwise delete objects of projects not yet read.
                    log(file.name.removeSuffix(".jsonl"))
                }
            }
        val kept = HistoryPrune.kept(logs, limits, now)
        for ((project, versions) in logs.entries.toList()) {
            // A project that kept returns nothing for is rewritten as empty, which deletes its log
            // file.
            if (kept[project] != versions) {
                rewrite(project, kept[project].orEmpty())
            }
        }
        removeUnheld()
    }

    /** Removes all of a project's retained versions. */
    @Synchronized
    fun remove(project: String) {
        if (!prepared() || !isName(project)) {
            return
        }
        logFile(project).delete()
        // An empty cached list stops log() from rereading the deleted file, so prune then deletes
        // objects only this project held.
        logs[project] = mutableListOf()
        prune()
    }

    /** Forgets all history: logs and objects. */
    @Synchronized
    fun removeAll() {
        // format.json and the cached usable flag are left as they are.
        for (directory in listOf("objects", "projects")) {
            root.resolve(directory).deleteRecursively()
        }
        logs.clear()
    }

    // MARK: Storage

    private fun prepared(): Boolean {
        usable?.let { return it }
        val file = root.resolve("format.json")
        val ok =
            if (file.isFile) {
                runCatching {
                    Json
                        .parseToJsonElement(file.readText())
                        .jsonObject["version"]!!
                        .jsonPrimitive.int <= FORMAT_VERSION
                }.getOrDefault(false)
            } else {
                // A missing format.json marks a new store, which gets the current version written.
                root.mkdirs()
                writeWhole(file, """{"version":$FORMAT_VERSION}""")
                true
            }
        usable = ok
        return ok
    }

    private fun log(project: String): MutableList<Version> =
        logs.getOrPut(project) {
            val file = logFile(project)
            if (file.isFile) {
                // Blank lines are skipped and lines Version.of rejects are dropped from the loaded
                // list.
                file
                    .readText()
                    .split('\n')
                    .filter { it.isNotEmpty() }
                    .mapNotNullTo(mutableListOf()) { Version.of(it) }
            } else {
                mutableListOf()
            }
        }

    private fun append(
        version: Version,
        project: String,
    ) {
        val file = logFile(project)
        file.parentFile.mkdirs()
        // If the file's last byte is not a newline, for example after an interrupted write, a
        // newline is put first so the new record starts on its own line.
        RandomAccessFile(file, "rw").use { raf ->
            var line = version.line + "\n"
            val end = raf.length()
            if (end > 0) {
                raf.seek(end - 1)
                if (raf.read() != '\n'.code) {
                    line = "\n$line"
                }
            }
            raf.seek(end)
            raf.write(line.toByteArray(Charsets.UTF_8))
        }
        // record loads the log before calling this; loading it here would read the line just
        // written and add it twice.
        log(project).add(version)
    }

    private fun rewrite(
        project: String,
        versions: List<Version>,
    ) {
        if (versions.isEmpty()) {
            logFile(project).delete()
        } else {
            writeWhole(logFile(project), versions.joinToString("") { it.line + "\n" })
        }
        // The cache gets its own mutable copy of the kept list.
        logs[project] = versions.toMutableList()
    }

    private fun store(
        contents: ByteArray,
        sha256: String,
    ): Long {
        val dest = root.resolve(objectPath(sha256))
        if (dest.isFile) {
            // Existing objects are reused, and the size reported is the packed size on disk.
            return dest.length()
        }
        val packed = pack(contents)
        dest.parentFile.mkdirs()
        // The data goes to a .saving file that is renamed into place; if the rename fails, the
        // object is written directly and the temporary file removed.
        val temporary = File(dest.parentFile, dest.name + ".saving")
        temporary.writeBytes(packed)
        if (!temporary.renameTo(dest)) {
            dest.writeBytes(packed)
            temporary.delete()
        }
        return packed.size.toLong()
    }

    private fun removeUnheld() {
        // Hashes held by any loaded log.
        val held = logs.values.asSequence().flatten().mapTo(HashSet()) { it.sha256 }
        root
            .resolve("objects")
            .listFiles()
            ?.forEach { directory ->
                directory.listFiles()?.forEach { file ->
                    if (directory.name + file.name !in held) {
                        file.delete()
                    }
                }
            }
    }

    private fun pruneIfDue(now: Long) {
        val last = lastPrune
        // With the last prune at 10000, a record at 12000 skips pruning and one at 13600 prunes.
        if (last != null && now - last < PRUNE_INTERVAL) {
            return
        }
        prune(now)
    }

    /**
     * isName has already limited project to letters, digits, '-' and '_', so the path stays inside
     * projects/.
     */
    private fun logFile(project: String) = root.resolve("projects/$project.jsonl")

    companion object {
        const val FORMAT_VERSION = 1

        /** A coalescing save within this many seconds of an earlier save of the same file is not recorded. */
        const val SAVE_INTERVAL = 300L

        const val PRUNE_INTERVAL = 3600L

        /** Files larger than this are not recorded. */
        const val MAX_FILE_BYTES = 4 * 1_048_576

        fun nowSeconds(): Long = System.currentTimeMillis() / 1000

        // The first two characters name a subdirectory; "ab12…" becomes objects/ab/12….
        fun objectPath(sha256: String) = "objects/${sha256.take(2)}/${sha256.drop(2)}"

        // Rejects the empty name and anything with other characters, such as '/' or '.'.
        internal fun isName(project: String): Boolean = project.isNotEmpty() && project.all { it in "abcdefghijklmnopqrstuvwxyz" || it in "ABCDEFGHIJKLMNOPQRSTUVWXYZ" || it in "0123456789" || it == '-' || it == '_' }

        internal fun pack(data: ByteArray): ByteArray =
            ByteArrayOutputStream().also { out ->
                val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
                try {
                    DeflaterOutputStream(out, deflater).use {
                        it.write(data)
                    }
                } finally {
                    // end() frees the native zlib memory that closing the stream does not release
                    // for a deflater passed in from outside.
                    deflater.end()
                }
            }.toByteArray()

        internal fun unpack(data: ByteArray): ByteArray =
            Inflater(true).let { inflater ->
                try {
                    // readBytes reads until the inflater reports the end of the deflate data.
                    InflaterInputStream(data.inputStream(), inflater).use { it.readBytes() }
                } finally {
                    inflater.end()
                }
            }
    }
}
