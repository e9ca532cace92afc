/*
 * Packs document entries, each an id plus automerge bytes, into one versioned binary frame and
 * parses them back, with decode turning every malformed input into CoeditCryptoError.
 */
package com.bradania.latex.core.coedit

import java.io.ByteArrayOutputStream

/**
 * A version byte, then for each document a type byte, the 16-byte id,
 * a 4-byte big-endian length and that much raw automerge data.
 */
data class CoeditFrame(val entries: List<Entry>) {
    class Entry(val doc: ByteArray, val data: ByteArray) {
        /**
         * Compares by array content, so frames holding equal bytes are equal.
         */
        override fun equals(other: Any?): Boolean =
            other is Entry && other.doc.contentEquals(doc) && other.data.contentEquals(data)

        override fun hashCode(): Int = doc.contentHashCode() * 31 + data.contentHashCode()

        /**
         * byDoc example: [01,ff] sorts after [01,02] because 0xff minus 0x02 is 253, and [01,02]
         * sorts before [01,02,03] by the size difference.
         */
        companion object {
            /** Unsigned lexicographic order of the document ids. */
            internal val byDoc: Comparator<Entry> = Comparator { a, b ->
                a.doc.indices.firstOrNull { it >= b.doc.size || a.doc[it] != b.doc[it] }
                    ?.let { if (it < b.doc.size) (a.doc[it].toInt() and 0xff) - (b.doc[it].toInt() and 0xff) else 1 }
                    ?: (a.doc.size - b.doc.size)
            }
        }
    }

    fun encoded(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(VERSION)
        for (entry in entries) {
            out.write(AUTOMERGE)
            out.write(entry.doc)
            val length = entry.data.size
            // Big-endian, so a length of 300 is written as 00 00 01 2C.
            out.write(byteArrayOf((length ushr 24).toByte(), (length ushr 16).toByte(), (length ushr 8).toByte(), length.toByte()))
            out.write(entry.data)
        }
        return out.toByteArray()
    }

    companion object {
        private const val VERSION = 1
        private const val AUTOMERGE = 1

        fun decode(data: ByteArray): CoeditFrame {
            // An empty array also fails here.
            if (data.firstOrNull()?.toInt() != VERSION) throw CoeditCryptoError()
            val entries = mutableListOf<Entry>()
            var i = 1
            // A frame holding only the version byte decodes to no entries.
            while (i < data.size) {
                // 21 bytes cover the type byte, the 16-byte id and the 4-byte length.
                if (data.size - i < 21 || data[i] != AUTOMERGE.toByte()) throw CoeditCryptoError()
                val doc = data.copyOfRange(i + 1, i + 17)
                var length = 0L
                // Built as a Long so lengths up to 2^32-1 stay positive.
                for (j in (i + 17) until (i + 21)) length = (length shl 8) or (data[j].toLong() and 0xff)
                i += 21
                // This rejects a truncated entry, and it keeps the length within the array so
                // toInt below is exact.
                if (data.size - i < length) throw CoeditCryptoError()
                entries.add(Entry(doc, data.copyOfRange(i, i + length.toInt())))
                i += length.toInt()
            }
            return CoeditFrame(entries)
        }
    }
}
