package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import com.bradania.latex.core.wireJson
import com.bradania.latex.core.writeWhole
import java.io.File
import java.io.FileOutputStream

/**
 * Per-project on-disk cache of a collaborative session.
 *
 * Layout under `<root>/<project>/`:
 *   state.json    — session metadata
 *   docs/<id>.am  — base64url(doc)-named document byte streams
 *   outbox/NNN.frame — own frames not yet delivered (sequence order)
 */
internal class CoeditStore(root: File, project: String) {

    class Outgoing(val name: String, val frame: ByteArray)

    val dir = File(root, project)
    private val docs: File get() = File(dir, "docs")
    private val outboxDir: File get() = File(dir, "outbox")
    private val stateFile: File get() = File(dir, "state.json")

    /**
     * An unreadable or malformed file, or any version other than 1, yields null rather than an
     * exception.
     */
    fun loadState(): CoeditState? = runCatching {
        wireJson.decodeFromString(CoeditState.serializer(), stateFile.readText())
    }.getOrNull()?.takeIf { it.v == 1 }

    fun save(state: CoeditState) {
        dir.mkdirs()
        val bytes = wireJson.encodeToString(CoeditState.serializer(), state).toByteArray(Charsets.UTF_8)
        writeWhole(stateFile, bytes)
    }

    /** Base64URL(docID) → document bytes, from the doc cache. */
    fun loadDocuments(): Map<String, ByteArray> =
        (docs.list() ?: emptyArray())
            .filter { it.endsWith(".am") }
            .mapNotNull { name ->
                val id = name.dropLast(3)
                // Skips cache files whose name does not decode as a document ID.
                if (CoeditID.bytes(id) == null) return@mapNotNull null
                runCatching { File(docs, name).readBytes() }.getOrNull()?.let { id to it }
            }.toMap()

    /** Append changed bytes to a doc's cached stream. */
    fun append(data: ByteArray, doc: ByteArray) {
        docs.mkdirs()
        val f = docFile(Base64URL.encode(doc))
        // A new stream is written whole; an existing one only gets the data appended.
        if (!f.exists()) writeWhole(f, data)
        else FileOutputStream(f, true).use { it.write(data) }
    }

    /** Write the given documents and remove cached docs not among them. */
    fun replaceDocuments(saved: Map<String, ByteArray>) {
        docs.mkdirs()
        for ((id, bytes) in saved) writeWhole(docFile(id), bytes)
        for (name in docs.list() ?: emptyArray()) {
            // The key compared is the file name minus the three-character ".am" suffix.
            if (!saved.containsKey(name.dropLast(3))) File(docs, name).delete()
        }
    }

    /** Total size of the cached document bytes. */
    val documentBytes: Long get() = (docs.listFiles() ?: emptyArray()).sumOf { it.length() }

    private fun docFile(id: String) = File(docs, "$id.am")

    // --- Outbox -------------------------------------------------------------

    fun outbox(): List<Outgoing> = outboxNames().mapNotNull { name ->
        runCatching { File(outboxDir, name).readBytes() }.getOrNull()?.let { Outgoing(name, it) }
    }

    private fun outboxNames(): List<String> =
        (outboxDir.list() ?: emptyArray()).filter { it.endsWith(".frame") }.sorted()

    /** Write a frame at the next monotonic name; returns that name. */
    fun enqueue(frame: CoeditFrame): String {
        outboxDir.mkdirs()
        // Numbers the frame one past the highest queued name, e.g. last "000000000007.frame" gives
        // 8. An empty outbox starts at 1, and a last name that is not a number also restarts at 1.
        val next = (outboxNames().lastOrNull()?.dropLast(6)?.toIntOrNull() ?: 0) + 1
        // Zero-padding to 12 digits makes the plain string sort in outboxNames match numeric
        // sequence order.
        val name = "${next.toString().padStart(12, '0')}.frame"
        writeWhole(File(outboxDir, name), frame.encoded())
        return name
    }

    fun dequeue(name: String) {
        File(outboxDir, name).delete()
    }

    fun delete() {
        dir.deleteRecursively()
    }

    companion object {
        /** Project IDs under [root] that have a saved state. */
        fun projects(root: File): List<String> =
            (root.list() ?: emptyArray())
                .filter { CoeditID.isValid(it) && File(root, "$it/state.json").exists() }
                .sorted()
    }
}
