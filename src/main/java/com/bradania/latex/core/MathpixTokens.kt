package com.bradania.latex.core

/**
 * Where the recognizer gets its Mathpix app token.
 */
fun interface MathpixTokens
{
	// Called once for each recognition, so it may return a different token each time.
	suspend fun token(): String
}
