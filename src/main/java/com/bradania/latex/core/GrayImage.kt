package com.bradania.latex.core

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.Deflater

/** A picture as a grid of gray values, 0 black to 255 white, row by row. */
class GrayImage(
    val width: Int,
    val height: Int,
    val pixels: ByteArray,
) {
    /**
     * Every other method reads pixels[y * width + x], so a size mismatch would read the wrong row
     * or run past the end.
     */
    init {
        require(width > 0 && height > 0 && pixels.size == width * height) {
            "a gray image's size and pixels disagree"
        }
    }

    /** The gray value at one place, counting rows from the top. */
    operator fun get(x: Int, y: Int): Int = pixels[y * width + x].toInt() and 0xFF

    /** This picture cut down to a smaller part of itself. */
    fun cropped(rect: PixelRect): GrayImage {
        // The rectangle is clamped so the result is never empty and never leaves the picture: in a
        // 100-wide picture, x -5 becomes 0, and width 500 at x 90 becomes 10.
        val x = rect.x.coerceIn(0, width - 1)
        val y = rect.y.coerceIn(0, height - 1)
        val w = rect.width.coerceAtLeast(1).coerceAtMost(width - x)
        val h = rect.height.coerceAtLeast(1).coerceAtMost(height - y)
        val out = ByteArray(w * h)
        for (row in 0 until h) {
            System.arraycopy(pixels, (y + row) * width + x, out, row * w, w)
        }
        return GrayImage(w, h, out)
    }

    /**
     * The picture as PNG file bytes, a gray picture of one byte a
     * pixel. Reading this again gives back the same values.
     */
    fun png(): ByteArray {
        // Each row is one filter byte then its pixels: 3 wide and 2 high gives 8 bytes.
        val raw = ByteArrayOutputStream(height * (width + 1))
        for (row in 0 until height) {
            raw.write(0) // filter byte 0: the row is stored as is
            raw.write(pixels, row * width, width)
        }
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION)
        deflater.setInput(raw.toByteArray())
        deflater.finish()
        val packed = ByteArrayOutputStream()
        val buffer = ByteArray(65536)
        // A single deflate call may not drain everything, so the buffer is refilled until the
        // stream reports finished.
        while (!deflater.finished()) {
            packed.write(buffer, 0, deflater.deflate(buffer))
        }
        // Frees the deflater's native memory, which is not released until end is called.
        deflater.end()

        val file = ByteArrayOutputStream()
        file.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
            0x0D, 0x0A, 0x1A, 0x0A))
        // The 13 header bytes are width and height as four big-endian bytes each, then five single
        // bytes.
        val head = ByteBuffer.allocate(13)
            .putInt(width).putInt(height)
            .put(8)   // eight bits a pixel
            .put(0)   // gray picture
            .put(0).put(0).put(0) // standard packing, no reshaping
            .array()
        chunk(file, "IHDR", head)
        chunk(file, "IDAT", packed.toByteArray())
        chunk(file, "IEND", ByteArray(0))
        return file.toByteArray()
    }

    companion object {
        /**
         * A picture from ready pixels, counting rows from the top:
         * transparency is laid over white, then each pixel becomes
         * its brightness.
         */
        fun fromArgb(width: Int, height: Int, argb: IntArray): GrayImage {
            val gray = ByteArray(width * height)
            for (i in gray.indices) {
                val color = argb[i]
                val alpha = (color ushr 24) and 0xFF
                var red = (color ushr 16) and 0xFF
                var green = (color ushr 8) and 0xFF
                var blue = color and 0xFF
                if (alpha < 255) {
                    // put transparency down over white paper
                    val backing = 255 * (255 - alpha)
                    // Adding 127 before dividing by 255 rounds to nearest. Alpha 0 gives 255
                    // (white) whatever the color was.
                    red = (red * alpha + backing + 127) / 255
                    green = (green * alpha + backing + 127) / 255
                    blue = (blue * alpha + backing + 127) / 255
                }
                // The weights sum to 1000 and adding 500 rounds, so pure white gives 255500 / 1000
                // = 255.
                val luma = (red * 299 + green * 587 + blue * 114 + 500) / 1000
                gray[i] = luma.toByte() // luma is 0 through 255
            }
            return GrayImage(width, height, gray)
        }

        /**
         * A PNG chunk is length, type, data, then a CRC32 over type and data only, not the length.
         */
        private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
            val name = type.toByteArray(Charsets.US_ASCII)
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(name)
            out.write(data)
            val check = CRC32()
            check.update(name)
            check.update(data)
            // The CRC is unsigned 32-bit held in a Long; toInt keeps the low 32 bits, which putInt
            // writes big-endian.
            out.write(ByteBuffer.allocate(4).putInt(check.value.toInt()).array())
        }
    }

    /**
     * Arrays compare by identity, so pixels are compared by content to make equal pictures equal.
     */
    override fun equals(other: Any?): Boolean =
        other is GrayImage &&
            other.width == width &&
            other.height == height &&
            other.pixels.contentEquals(pixels)

    override fun hashCode(): Int = (width * 31 + height) * 31 + pixels.contentHashCode()
}
