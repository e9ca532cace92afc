package com.bradania.latex.core

import kotlinx.serialization.Serializable

/** One compile diagnostic. Every field is optional on the wire. */
@Serializable
data class CompileIssue(
    val file: String? = null,
    val line: Int? = null,
    val message: String = "",
)
