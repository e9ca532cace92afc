/*
 * Turns an image file name into a unique path under figures/, derives a fig: label from a path,
 * and renders a LaTeX figure environment. destination cleans the stem through safeStem and adds
 * -2, -3 and so on until no existing path matches case-insensitively.
 */
package com.bradania.latex.core

import java.text.Normalizer

object FigureInsert {
    val formats = setOf("png", "jpg", "jpeg", "pdf")

    const val WIDTH = "0.8\\linewidth"

    /** Project-relative destination, `figures/name.ext`, unique against [existing] paths. */
    fun destination(fileName: String, existing: Set<String>): String {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        val stem = safeStem(if (fileName.contains('.')) fileName.substringBeforeLast('.') else fileName)
        val taken = existing.map { it.lowercase() }.toSet()
        var path = "$FOLDER/$stem.$ext"
        var n = 2
        // Example: photo.png with figures/Photo.png already present tries figures/photo-2.png
        // next, then -3.
        while (path.lowercase() in taken) {
            path = "$FOLDER/$stem-$n.$ext"
            n++
        }
        return path
    }

    fun label(path: String): String = "fig:${path.substringAfterLast('/').substringBeforeLast('.')}"

    fun environment(
        path: String,
        caption: String,
        label: String,
        width: String = WIDTH,
        indent: String = "",
    ): String {
        val lines = listOf(
            "\\begin{figure}[htbp]",
            "  \\centering",
            "  \\includegraphics[width=$width]{$path}",
            "  \\caption{${caption.trim()}}",
            label.trim().takeIf { it.isNotEmpty() }?.let { "  \\label{$it}" },
            "\\end{figure}",
        )
        // Lines after the first get indent, and a blank label drops the label line.
        return lines.filterNotNull().mapIndexed { i, l -> if (i == 0) l else indent + l }.joinToString("\n")
    }

    private fun safeStem(name: String): String {
        val normalized = Normalizer.normalize(name, Normalizer.Form.NFD)
        val out = StringBuilder()
        for (ch in normalized) {
            when {
                ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' || ch == '-' || ch == '_' -> out.append(ch)
                // Spaces and dots become one hyphen per run, and NFD splits é into e plus a mark
                // that is dropped.
                ch == ' ' || ch == '.' -> if (out.lastOrNull() != '-') out.append('-')
                else -> Unit
            }
        }
        // Hyphens and underscores at the edges are trimmed and the stem is capped at 60
        // characters, and an empty result becomes figure.
        val cleaned = out.toString().trim('-', '_').take(60)
        return cleaned.ifEmpty { "figure" }
    }

    private const val FOLDER = "figures"
}
