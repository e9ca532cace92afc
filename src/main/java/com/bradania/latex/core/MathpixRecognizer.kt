package com.bradania.latex.core

/**
 * Recognizes math through Mathpix: builds the request with [MathpixHook],
 * hands it to [send] and reads the candidates from the reply.
 */
class MathpixRecognizer(
	private val tokens: MathpixTokens,
	private val send: suspend (MathpixHook.Call) -> ByteArray
)
	: MathRecognizer
{
	override val engine = MathEngine.MATHPIX

	override suspend fun recognize(input: MathInput): List<String>
	{
		val strokes = input.kind == MathInput.Kind.DRAWING && input.strokes.isNotEmpty()
		// Mirrors the strokes test in [MathpixHook.request]: stroke requests carry no image, so
		// none is rendered.
		val png = if (strokes) ByteArray(0) else FormulaImage.fitting(input.image, 1600).png()

		// Asked for again on every recognition.
		val token = tokens.token()
		val request = MathpixHook.request(input, png, token)
		return MathpixHook.candidates(send(request))
	}
}
