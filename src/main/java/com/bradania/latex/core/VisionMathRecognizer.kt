package com.bradania.latex.core

/**
 * A drawing or photo into LaTeX, by asking a vision model.
 *
 * The image is shrunk to [VisionMath.MAXIMUM_SIDE] before it is sent, and the
 * reply is turned into up to [limit] readings.
 */
class VisionMathRecognizer(
    override val engine: MathEngine,
    private val transport: MathVisionTransport,
    /** How many readings to ask for and keep. */
    private val limit: Int = 3,
) : MathRecognizer {

    override suspend fun recognize(input: MathInput): List<String> {
        val png = FormulaImage.fitting(input.image, VisionMath.MAXIMUM_SIDE).png()
        val reply = transport.send(VisionMath.prompt(limit), png)
        return VisionMath.candidates(reply, limit)
    }
}
