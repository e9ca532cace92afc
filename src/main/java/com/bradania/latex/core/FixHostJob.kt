/*
 * Carries an AI fix request from the editor to a host and back as JSON bytes through wireJson. On
 * the editor side, ask builds a Request from an AIFix.Request, encodes it, passes it to the
 * supplied send function and reads the reply with ComputerJob.reply. On the host side,
 * decodeRequest reads the bytes, and handle checks the request, asks the engine through complete
 * and wraps the answer or its failure in a Response.
 */
package com.bradania.latex.core

import kotlinx.serialization.Serializable

/**
 * AI Fix running on the host's own AI: the editor's request goes out, the
 * host's engine answers.
 */
object FixHostJob {
    const val SERVICE = "latex-fix"

    @Serializable
    data class Request(
        val version: Int = 1,
        val user: String,
        val language: String,
    )

    @Serializable
    data class Response(
        override val version: Int = 1,
        val text: String? = null,
        val via: String? = null,
        override val error: String? = null,
    ) : ComputerJob.Response

    fun request(question: AIFix.Request) = Request(user = question.user, language = question.language)

    fun encode(request: Request): ByteArray =
        wireJson.encodeToString(Request.serializer(), request).encodeToByteArray()

    fun encode(response: Response): ByteArray =
        wireJson.encodeToString(Response.serializer(), response).encodeToByteArray()

    fun decodeRequest(data: ByteArray): Request =
        wireJson.decodeFromString(Request.serializer(), data.decodeToString())

    const val SOURCE_BUDGET = 3000
    const val MAXIMUM_QUESTION = 40_000

    /**
     * Accepts a 2–3 letter code plus up to two subtags of 2–8 letters or digits, so "pt-BR" passes
     * while "english" fails and becomes "en".
     */
    private val TAG = Regex("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8}){0,2}")

    class Reply(val text: String, val via: String)

    @Throws(ComputerError.Job::class)
    suspend fun ask(question: AIFix.Request, send: suspend (ByteArray) -> ByteArray): Reply {
        val response = ComputerJob.reply(send(encode(request(question))), Response.serializer())
        // A missing text becomes a Job error, while a missing via becomes an empty string.
        return Reply(response.text ?: throw ComputerError.Job("failed"), response.via.orEmpty())
    }

    /**
     * Answers a fix request with the host's engine. An unusable language tag
     * falls back to "en"; the question is cut to [MAXIMUM_QUESTION] characters.
     */
    suspend fun handle(request: Request, engine: OwnKeyEndpoint?,
                       complete: suspend (OwnKeyEndpoint, AIRequest) -> String): Response {
        // Both checks return an error code before complete is called, so no engine call is made.
        if (request.version != 1) return Response(error = "version")
        if (engine == null) return Response(error = "no_engine")
        return try {
            val language = request.language.takeIf { TAG.matches(it) } ?: "en"
            val question = AIRequest(AIFix.system(language), request.user.take(MAXIMUM_QUESTION))
            Response(text = complete(engine, question), via = engine.displayName)
        } catch (error: OwnKeyClient.Failure) {
            // Only Refused maps to "refused"; any other OwnKeyClient.Failure maps to "failed", and
            // other exceptions leave handle uncaught.
            Response(error = if (error == OwnKeyClient.Failure.Refused) "refused" else "failed")
        }
    }
}
