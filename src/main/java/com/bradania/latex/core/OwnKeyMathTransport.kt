package com.bradania.latex.core

/**
 * One vision call, straight from the device to a provider the user configured,
 * carrying the given prompt. Responses matched by [withholds] come back empty.
 */
class OwnKeyMathTransport(
    private val client: OwnKeyClient,
    private val endpoint: OwnKeyEndpoint,
    /**
     * Whether this response is one that must not be recorded. Matched against
     * what came back rather than against what was asked. Defaults to
     * withholding nothing.
     */
    private val withholds: (String) -> Boolean = { false },
) : MathVisionTransport {

    override suspend fun send(prompt: String, png: ByteArray): String {
        val request = AIRequest(
            system = VisionMath.SYSTEM,
            user = prompt,
            images = listOf(AIRequest.Image(mediaType = "image/png", data = png)),
            // Cap on output tokens for the reply.
            maxTokens = 512,
        )
        val text = client.complete(endpoint, request)
        // The check runs on the full reply after it arrives. A withheld reply comes back as an
        // empty string, not an exception, so callers cannot tell it from an empty answer.
        if (withholds(text)) return ""
        return text
    }
}
