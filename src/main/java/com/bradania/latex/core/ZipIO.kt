package com.bradania.latex.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Round-trip a set of entries through a zip, with path and size checks on reading. */
object ZipIO {

    class Entry(val path: String, val data: ByteArray)

    class TooLarge : Exception("zip too large")
    class UnsafePath(path: String) : Exception("unsafe path in zip: $path")

    /** Pack entries into a zip. [read] accepts this back. */
    @Throws(IOException::class)
    fun write(entries: List<Entry>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zos ->
            for (entry in entries) {
                zos.putNextEntry(ZipEntry(entry.path))
                zos.write(entry.data)
                zos.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /**
     * Unpack entries from a zip.
     *
     * Paths that are absolute, have a `..` part or contain a colon are
     * rejected, not flattened, and the unpacked total may not exceed
     * [maxBytes].
     */
    @Throws(TooLarge::class, UnsafePath::class, IOException::class)
    fun read(data: ByteArray, maxBytes: Long = 1024L * 1024 * 1024): List<Entry> {
        val entries = mutableListOf<Entry>()
        var total = 0L
        ZipInputStream(ByteArrayInputStream(data)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    val path = entry.name.replace('\\', '/')
                    val parts = path.split('/')
                    if (path.startsWith("/") || parts.contains("..") || path.contains(':')) {
                        throw UnsafePath(path)
                    }
                    // Read piece by piece, so an entry too large throws before it is all in memory.
                    val bytes = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var count = zis.read(buffer)
                    while (count >= 0) {
                        total += count
                        if (total > maxBytes) throw TooLarge()
                        bytes.write(buffer, 0, count)
                        count = zis.read(buffer)
                    }
                    entries.add(Entry(path, bytes.toByteArray()))
                }
                entry = zis.nextEntry
            }
        }
        return entries
    }
}
