package com.bradania.latex.core

/** Result of a compile with its artifacts; each artifact may be null. */
class CompileOutcome(
    val result: CompileResult,
    val pdf: ByteArray?,
    val synctex: ByteArray?,
    val log: String?,
    val uploadedBytes: Int,
    val server: String
)
