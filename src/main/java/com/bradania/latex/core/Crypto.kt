package com.bradania.latex.core

/** Lowercase hex of the bytes, two digits each. */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
