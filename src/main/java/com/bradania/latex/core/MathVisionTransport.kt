package com.bradania.latex.core

/** Carries one prompt and a PNG image to a vision model and returns its reply text. */
fun interface MathVisionTransport {
    suspend fun send(prompt: String, png: ByteArray): String
}
