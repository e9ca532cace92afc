/*
 * Declares a recognizer contract: an engine, plus suspending recognition that returns strings.
 */
package com.bradania.latex.core

interface MathRecognizer {
    val engine: MathEngine

    suspend fun recognize(input: MathInput): List<String>
}
