package com.bradania.latex.core

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.math.abs
import kotlin.math.floor

/**
 * Turns a grayscale image of a formula into the normalised pixel grid the recognizer reads:
 * dark ink on a light background, trimmed to the ink and resized to fit [SIDE] x [SIDE].
 */
object FormulaImage {

    /** Side of the square model input. */
    const val SIDE = 448

    // Normalisation applied to each pixel after scaling it to 0..1.
    private const val MEAN = 0.9545467
    private const val STD = 0.15394445

    /** What a difference from the background shade has to exceed to count as ink. */
    private const val THRESHOLD = 15

    /** The result of [prepare]: whether the image was inverted, the ink's bounding box, and the resized crop. */
    class Prepared(val inverted: Boolean, val trim: PixelRect, val resized: GrayImage) {
        /** What the model reads; the resized crop sits in the top-left corner, the rest stays zero. */
        val pixels: FloatArray by lazy {
            val values = FloatArray(SIDE * SIDE)
            for (y in 0 until resized.height) {
                for (x in 0 until resized.width) {
                    // Shade 255 becomes about 0.295 and shade 0 about -6.20. The zero padding
                    // matches a shade of about 243.
                    values[y * SIDE + x] = ((resized.get(x, y) / 255.0 - MEAN) / STD).toFloat()
                }
            }
            values
        }

        /** SHA-256 of the resized pixels, as hex. */
        val digest: String
            @Throws(NoSuchAlgorithmException::class)
            get() = MessageDigest.getInstance("SHA-256").digest(resized.pixels).hex()
    }

    /** Why the pipeline stopped where it stopped. */
    sealed class Problem(message: String) : Exception(message) {
        /** No ink was found in the image. */
        class Blank : Problem("nothing to read")
    }

    @Throws(Problem.Blank::class)
    fun prepare(image: GrayImage): Prepared {
        // The model reads dark on light, so a light-on-dark image is flipped.
        val bg = background(image)
        val inverted = bg < 128
        // Masking with 0xFF reads the signed byte as 0..255 before inverting it.
        val img = if (inverted) GrayImage(image.width, image.height, ByteArray(image.pixels.size) { (255 - (image.pixels[it].toInt() and 0xFF)).toByte() }) else image
        // After flipping, the background shade becomes 255 - bg. This is what trim compares
        // against.
        val backgroundShade = if (inverted) 255 - bg else bg
        val trim = trim(img, backgroundShade) ?: throw Problem.Blank()
        val cropped = img.cropped(trim)
        val s = targetSize(cropped.width, cropped.height)
        return Prepared(inverted, trim, resized(cropped, s.first, s.second))
    }

    /** The background shade: the most common of the four corner shades. */
    internal fun background(g: GrayImage): Int {
        val corners = listOf(
            g.get(0, 0), g.get(g.width - 1, 0), g.get(0, g.height - 1), g.get(g.width - 1, g.height - 1),
        )
        // On a tie, the earliest corner wins, in the order top-left, top-right, bottom-left,
        // bottom-right.
        return corners.maxBy { v -> corners.count { it == v } }
    }

    /** The ink's bounding box, or null when nothing differs from the background. */
    internal fun trim(g: GrayImage, bg: Int): PixelRect? {
        var l = g.width; var t = g.height; var r = -1; var b = -1
        for (y in 0 until g.height) {
            for (x in 0 until g.width) {
                // y only grows, so the last row with ink is simply the current one.
                if (abs(g.get(x, y) - bg) > THRESHOLD) { l = minOf(l, x); r = maxOf(r, x); t = minOf(t, y); b = y }
            }
        }
        return if (r < 0) null else PixelRect(l, t, r - l + 1, b - t + 1)
    }

    /** Scales the short side to `SIDE - 1`, unless that pushes the long side past [SIDE]. */
    internal fun targetSize(w: Int, h: Int): Pair<Int, Int> {
        val a = maxOf(w, h) * (SIDE - 1).toDouble() / minOf(w, h)
        var longS = a.toInt(); var shortS = SIDE - 1
        // For 100x50, the long side would be 894, so it is capped: 448 long and 224 short. A
        // square becomes 447x447.
        if (longS > SIDE) { shortS = (SIDE * (SIDE - 1).toDouble() / longS).toInt(); longS = SIDE }
        // When w <= h, the width is the short side.
        return if (w <= h) shortS to longS else longS to shortS
    }

    fun fitting(image: GrayImage, longSide: Int): GrayImage {
        val side = maxOf(image.width, image.height)
        // Images already within longSide are returned as they are. This only ever shrinks.
        if (side <= longSide) return image
        val factor = longSide.toDouble() / side
        // The minimum of 1 keeps extreme shapes at least one pixel wide, e.g. 4000x10 fitted to
        // 1000 gives 1000x2.
        return resized(image, maxOf(1, (image.width * factor).toInt()), maxOf(1, (image.height * factor).toInt()))
    }

    /** Bicubic resampling, first horizontally, then vertically. */
    fun resized(image: GrayImage, nw: Int, nh: Int): GrayImage {
        var src = image.pixels
        var sw = image.width
        val sh = image.height
        if (nw != sw) {
            val out = ByteArray(nw * sh)
            val columnTaps = taps(sw, nw)
            for (y in 0 until sh) {
                val row = y * sw
                for (x in 0 until nw) {
                    val (start, weights) = columnTaps[x]
                    var sum = 0.0
                    for (k in weights.indices) sum += (src[row + start + k].toInt() and 0xFF) * weights[k]
                    out[y * nw + x] = byte(sum)
                }
            }
            sw = nw
            src = out
        }
        if (nh != sh) {
            val out = ByteArray(sw * nh)
            val rowTaps = taps(sh, nh)
            for (y in 0 until nh) {
                val (start, weights) = rowTaps[y]
                for (x in 0 until sw) {
                    var sum = 0.0
                    for (k in weights.indices) sum += (src[(start + k) * sw + x].toInt() and 0xFF) * weights[k]
                    out[y * sw + x] = byte(sum)
                }
            }
            src = out
        }
        return GrayImage(nw, nh, src)
    }

    /** Per output pixel: the first input index and the normalised cubic weights from there on. */
    private fun taps(nIn: Int, nOut: Int): List<Pair<Int, DoubleArray>> {
        val ratio = nIn.toDouble() / nOut
        // When shrinking, the kernel widens by the ratio so each output averages every input it
        // covers. Enlarging keeps a support of 2.
        val scale = maxOf(ratio, 1.0)
        val support = 2.0 * scale
        val result = ArrayList<Pair<Int, DoubleArray>>(nOut)
        for (o in 0 until nOut) {
            // This is the output pixel's centre in input coordinates. Shrinking 4 to 2, output 0
            // is centred at 1.0.
            val center = (o + 0.5) * ratio
            val start = maxOf((center - support + 0.5).toInt(), 0)
            val count = minOf((center + support + 0.5).toInt(), nIn) - start
            val weights = DoubleArray(count) { cubic((start + it - center + 0.5) / scale) }
            val total = weights.sum()
            // Weights cut off at an edge are renormalised to sum to 1. A zero total is left as is
            // to avoid dividing by zero.
            val normalised = if (total != 0.0) DoubleArray(count) { weights[it] / total } else weights
            result.add(start to normalised)
        }
        return result
    }

    /** Cubic convolution kernel with a = -0.5. */
    private fun cubic(v: Double): Double {
        val ax = abs(v)
        return when { ax < 1.0 -> (1.5 * ax - 2.5) * ax * ax + 1.0; ax < 2.0 -> (((ax - 5.0) * ax + 8.0) * ax - 4.0) * -0.5; else -> 0.0 }
    }

    /** Rounds to the nearest shade and clamps it to 0..255. */
    private fun byte(v: Double): Byte = floor(v + 0.5).coerceIn(0.0, 255.0).toInt().toByte()
}
