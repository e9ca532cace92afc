package com.bradania.latex.core

/**
 * A macro definition: its name, argument count, the file defining it and its body.
 */
data class CommandDef(
    val name: String,
    val arguments: Int,
    val file: String,
    val definition: String?,
    val optionalDefault: Boolean = false,
)
