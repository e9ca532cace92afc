package com.bradania.latex.core

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * SyncTeX reader: forward search (source line → PDF page and box) and
 * inverse search (PDF point → source file and line).
 *
 * Parses the decompressed SyncTeX text once and indexes its content records
 * per page.
 */
class SyncTeX private constructor(
    val inputs: Map<Int, String>,
    val pages: Map<Int, List<Record>>,
) {
    data class Location(val page: Int, val rect: PdfRect)

    data class Hit(val file: String, val line: Int)

    data class Record(
        val kind: Char,
        val tag: Int,
        val line: Int,
        val x: Double,   // left edge, points
        val y: Double,   // baseline, points
        val w: Double,   // horizontal extent
        val h: Double,   // height above baseline
        val d: Double,   // depth below baseline
    ) {
        /** Box records carry a width, height and depth. */
        val isBox: Boolean get() =
            kind == '(' || kind == 'h' || kind == '[' || kind == 'v'

        val rect: PdfRect
            get() = PdfRect(x, y - h, maxOf(w, 0.0), maxOf(h + d, 0.0))
    }

    /** Project-relative path of `file` → page + PDF-space rect (forward search). */
    fun forward(file: String, line: Int): Location? {
        val tag = tagOf(file) ?: return null
        // Try boxes of ordinary line height first, then boxes of any height.
        for (height in listOf(JUMP_LINE_HEIGHT_PT, Double.POSITIVE_INFINITY)) {
            forward(tag, line, height)?.let { return it }
        }
        return null
    }

    /** Smallest SyncTeX source line on/after the edit point. */
    private fun forward(tag: Int, editorLine: Int, maxHeight: Double): Location? {
        var first: Triple<Int, Int, PdfRect>? = null
        for (page in pages.keys.sorted()) {
            for (r in pages.getValue(page)) {
                // Only non-empty hbox records of this input no taller than
                // maxHeight qualify.
                if (r.tag != tag || r.line < editorLine ||
                    (r.kind != '(' && r.kind != 'h') || r.rect.height > maxHeight || r.rect.width <= 0.0
                ) continue
                val current = first
                if (current == null || r.line < current.first) {
                    first = Triple(r.line, page, r.rect)
                }
            }
        }
        return first?.let { Location(it.second, it.third) }
    }

    /** PDF page + point (PDF points) → source project path + line. */
    fun inverse(page: Int, x: Double, y: Double): Hit? {
        val candidates = pages[page] ?: return null
        var best: Record? = null
        var bestDist = Double.POSITIVE_INFINITY
        var bestSize = Double.POSITIVE_INFINITY
        for (r in candidates) {
            if (inputs[r.tag] == null) continue
            // Vertical boxes are not used as hit targets.
            if (r.kind == '[' || r.kind == 'v') continue
            val dist: Double
            val size: Double
            if (r.isBox) {
                val rect = r.rect
                val dx = x.outside(rect.minX, rect.maxX)
                val dy = y.outside(rect.minY, rect.maxY)
                dist = sqrt(dx * dx + dy * dy)
                size = rect.width * rect.height
            } else {
                // Point records are measured from their anchor, with a small
                // penalty so that boxes win at equal distance.
                dist = sqrt((r.x - x) * (r.x - x) + (r.y - y) * (r.y - y)) + 0.5
                size = Double.POSITIVE_INFINITY
            }
            // Equidistant candidates use the smallest box; equal boxes
            // keep the first record.
            if (best == null || dist < bestDist ||
                (dist == bestDist && size < bestSize)
            ) {
                best = r
                bestDist = dist
                bestSize = size
            }
        }
        val r = best ?: return null
        val file = inputs[r.tag] ?: return null
        return Hit(file, r.line)
    }

    /**
     * Picks the line box containing or nearest to the point and resolves the
     * word at x via [word]; falls back to [inverse] when no line box is near.
     */
    fun wordLine(page: Int, x: Double, y: Double): Hit? {
        var inside: Triple<Double, Double, Record>? = null
        var below: Triple<Double, Double, Record>? = null
        var above: Triple<Double, Double, Record>? = null
        for (r in lineBoxes(page)) {
            val rect = r.rect
            val dx = x.outside(rect.minX, rect.maxX)
            when {
                y < rect.minY -> {
                    val distance = rect.minY - y
                    if (distance <= LINE_PROXIMITY_PT &&
                        (below == null || isBefore(distance, dx, below.first, below.second))
                    ) {
                        below = Triple(distance, dx, r)
                    }
                }
                y > rect.maxY -> {
                    val distance = y - rect.maxY
                    if (distance <= LINE_PROXIMITY_PT &&
                        (above == null || isBefore(distance, dx, above.first, above.second))
                    ) {
                        above = Triple(distance, dx, r)
                    }
                }
                else -> {
                    val size = rect.width * rect.height
                    if (inside == null || isBefore(dx, size, inside.first, inside.second)) {
                        inside = Triple(dx, size, r)
                    }
                }
            }
        }
        val line = inside?.third ?: above?.third ?: below?.third
        if (line != null) return word(line, page, x)
        return inverse(page, x, y)
    }

    private fun lineBoxes(page: Int): List<Record> =
        pages[page].orEmpty().filter {
            it.kind == '(' && inputs[it.tag] != null && it.w > 0 &&
                it.h + it.d > 0 && it.h + it.d <= JUMP_LINE_HEIGHT_PT
        }

    private fun word(line: Record, page: Int, x: Double): Hit? {
        val leaves = pages[page].orEmpty().filter {
            inputs[it.tag] != null && abs(it.y - line.y) < 0.5 &&
                it.x >= line.x - 0.5 && it.x <= line.x + line.w + 0.5
        }
        val glyphs = leaves.filter { it.kind == 'g' || it.kind == 'k' }
        val kerns = leaves.filter { it.kind == 'x' || it.kind == '$' }

        // Nearest glyph at or right of x, otherwise the nearest one left of it.
        var segment = glyphs.filter { it.x >= x }.minByOrNull { it.x }
            ?: glyphs.filter { it.x < x }.maxByOrNull { it.x }
        val last = segment
        // A glyph at the row's right end of the same source line is replaced by
        // the last kern/math anchor before it, if any.
        if (last != null && last.x >= line.x + line.w - 0.5 &&
            last.tag == line.tag && last.line == line.line
        ) {
            segment = kerns.filter { it.x <= last.x }.maxByOrNull { it.x } ?: segment
        }
        val hit = inputs[line.tag]?.let { Hit(it, line.line) }
        // Without glyphs, fall back to the kern/math anchors of the row.
        val target = segment
            ?: kerns.filter { it.x <= x }.maxByOrNull { it.x }
            ?: kerns.minByOrNull { it.x }
            ?: return hit
        return inputs[target.tag]?.let { Hit(it, target.line) }
            ?: hit
    }

    private fun isBefore(d1: Double, s1: Double, d2: Double, s2: Double): Boolean =
        d1 < d2 || (d1 == d2 && s1 < s2)

    private fun Double.outside(min: Double, max: Double): Double = when {
        this < min -> min - this
        this > max -> this - max
        else -> 0.0
    }

    private fun tagOf(projectPath: String): Int? =
        inputs.entries.firstOrNull { it.value == projectPath }?.key

    companion object {
        // Maximum line box height used for jumps and word lookup.
        private const val JUMP_LINE_HEIGHT_PT = 40.0
        // Maximum vertical distance to a line box above or below the point.
        private const val LINE_PROXIMITY_PT = 8.0

        fun fromGzip(data: ByteArray): SyncTeX? =
            Gzip.decompress(data)?.let { parse(it.decodeToString()) }

        fun parse(text: String): SyncTeX? {
            val inputs = LinkedHashMap<Int, String>()
            val pages = LinkedHashMap<Int, MutableList<Record>>()
            // Converts scaled TeX points to PDF points.
            var scale = 72.0 / 72.27 / 65536.0
            var inContent = false
            var page = 0

            for (line in text.split('\n')) {
                if (line.isEmpty()) continue
                // Files opened while pages are shipped out have their Input records inside the content.
                if (!inContent || line.startsWith("Input:")) {
                    when {
                        line.startsWith("Input:") -> {
                            val body = line.substring(6)
                            val colon = body.indexOf(':')
                            if (colon > 0) {
                                val tag = body.substring(0, colon).toIntOrNull()
                                val path = projectRelative(body.substring(colon + 1))
                                if (tag != null && path != null) inputs[tag] = path
                            }
                        }
                        line.startsWith("Unit:") ->
                            line.substring(5).toDoubleOrNull()?.let { scale = it * 72.0 / 72.27 / 65536.0 }
                        line.startsWith("Magnification:") ->
                            line.substring(14).toDoubleOrNull()?.takeIf { it > 0.0 }?.let { scale *= it / 1000.0 }
                        line == "Content:" -> inContent = true
                    }
                    continue
                }
                when (line[0]) {
                    '{' -> page = line.substring(1).toIntOrNull() ?: page
                    'h', 'v', '(', '[', 'g', 'k', 'x', '$' -> {
                        if (page > 0) record(line, line[0], scale)?.let {
                            pages.getOrPut(page) { mutableListOf() }.add(it)
                        }
                    }
                    'P' -> if (line.startsWith("Postamble")) inContent = false
                }
            }
            return if (pages.isEmpty()) null else SyncTeX(inputs, pages)
        }

        /**
         * Normalize SyncTeX's absolute `/project/` source prefix to a
         * project-relative path. Other absolute paths and `..` segments are
         * rejected.
         */
        private fun projectRelative(path: String): String? {
            val relative = when {
                path.startsWith("/project/") -> path.removePrefix("/project/")
                path.startsWith("/") -> return null
                else -> path
            }
            val parts = relative.split('/').filter { it.isNotEmpty() && it != "." }
            if (parts.isEmpty() || ".." in parts) return null
            return parts.joinToString("/")
        }

        /** Map a reported line back to the nearest non-structural source line at or above it. */
        fun editorLine(reported: Int, source: String): Int {
            val lines = source.split('\n')
            var line = reported.coerceAtLeast(1).coerceAtMost(lines.size.coerceAtLeast(1))
            while (line > 1 && line <= lines.size && lines[line - 1].isStructuralSourceLine()) {
                line--
            }
            return line
        }

        private fun String.isStructuralSourceLine(): Boolean {
            val trimmed = trim()
            if (trimmed.isEmpty() || trimmed.startsWith("%")) return true
            return listOf(
                "\\end{", "\\newpage", "\\clearpage", "\\cleardoublepage",
                "\\bigskip", "\\medskip",
            ).any(trimmed::startsWith)
        }

        private fun record(line: String, kind: Char, scale: Double): Record? {
            val fields = line.substring(1).split(':')
            if (fields.size < 2) return null
            val ids = fields[0].split(',').filter { it.isNotEmpty() }
            val position = fields[1].split(',').filter { it.isNotEmpty() }
            if (ids.size < 2 || position.size != 2) return null
            val tag = ids[0].toIntOrNull() ?: return null
            val lineNumber = ids[1].toIntOrNull() ?: return null
            val x = position[0].toDoubleOrNull() ?: return null
            val y = position[1].toDoubleOrNull() ?: return null
            var w = 0.0; var h = 0.0; var d = 0.0
            // Optional size field: width, then height and depth.
            if (fields.size >= 3) {
                val size = fields[2].split(',').mapNotNull { it.toDoubleOrNull() }
                w = if (size.isNotEmpty()) size[0] else 0.0
                if (size.size >= 3) {
                    h = size[1]
                    d = size[2]
                }
            }
            return Record(kind, tag, lineNumber, x * scale, y * scale, w * scale, h * scale, d * scale)
        }
    }
}
