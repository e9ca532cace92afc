package com.bradania.latex.core

/**
 * A `\label` in a project file: its name, file and line, and what it labels, when known:
 * the kind of thing and a short description of it (a heading, caption or equation row).
 */
data class Label(
    val name: String,
    val file: String,
    val line: Int,
    val kind: OutlineItem.Kind?,
    val context: String?,
)
