package com.bradania.latex.core

import java.util.Base64
import kotlinx.serialization.Serializable

/** Computer-math job envelope: PNG in, ranked LaTeX list out. */
object MathHostJob {
    const val CAPABILITY = "latex-math"

    /** Wire request: the formula image to recognize. */
    @Serializable
    data class Request(
        val version: Int = 1,
        val kind: MathInput.Kind,
        /** PNG, base64 */
        val png: String,
        val candidates: Int = 3,
    ) {
        /**
         * Decodes on every access and is not cached; malformed base64 throws
         * IllegalArgumentException.
         */
        val image: ByteArray get() = Base64.getDecoder().decode(png)
        companion object {
            fun of(kind: MathInput.Kind, png: ByteArray, candidates: Int = 3) =
                Request(kind = kind, png = Base64.getEncoder().encodeToString(png), candidates = candidates)
        }
    }

    @Serializable
    data class Response(
        override val version: Int = 1,
        /** Ranked LaTeX alternatives; best first. */
        val candidates: List<String> = emptyList(),
        override val error: String? = null,
    ) : ComputerJob.Response

    fun encode(request: Request): ByteArray =
        wireJson.encodeToString(Request.serializer(), request).encodeToByteArray()
    fun decodeRequest(data: ByteArray): Request =
        wireJson.decodeFromString(Request.serializer(), data.decodeToString())
    fun encode(response: Response): ByteArray =
        wireJson.encodeToString(Response.serializer(), response).encodeToByteArray()

    /**
     * The host.
     *
     *  * A request with an unknown version fails with `version`; an image that
     *    cannot be decoded fails with `unreadable`.
     *  * [MathInput.Kind.IMAGE] is first offered to [device] when there is one.
     *    A non-empty result, or any result when there is no [local] model, is
     *    returned as is; otherwise the request escalates to [local].
     *  * Everything else goes to [local]; with no local model the request
     *    fails with `no_engine`.
     */
    suspend fun handle(
        request: Request,
        device: MathRecognizer?,
        local: MathVisionTransport?,
        decode: (ByteArray) -> GrayImage,
    ): Response {
        // Only version 1 is understood.
        if (request.version != 1) return Response(error = "version")
        // Invalid base64 in the request throws inside this block too, so it also yields
        // "unreadable" rather than an exception.
        val image = runCatching { decode(request.image) }.getOrNull()
            ?: return Response(error = "unreadable")
        val input = MathInput(request.kind, image)
        if (request.kind == MathInput.Kind.IMAGE && device != null) {
            val onDevice = device.recognize(input)
            // An empty on-device result is final only when there is no local model; otherwise it
            // falls through to the local model.
            if (onDevice.isNotEmpty() || local == null) return Response(candidates = onDevice)
        }
        // Reached for every non-IMAGE kind, and for IMAGE when the device result was empty or
        // there was no device.
        if (local == null) return Response(error = "no_engine")
        val recognized = VisionMathRecognizer(
            engine = MathEngine.COMPUTER,
            transport = local,
            limit = request.candidates.coerceIn(1, 3),
        ).recognize(input)
        return Response(candidates = recognized)
    }

    /** Client: downscales the image, sends it through [send] and cleans up the returned candidates. */
    class Client(
        private val send: suspend (ByteArray) -> ByteArray,
    ) : MathRecognizer {
        override val engine = MathEngine.COMPUTER

        override suspend fun recognize(input: MathInput): List<String> {
            val png = FormulaImage.fitting(input.image, VisionMath.MAXIMUM_SIDE).png()
            val raw = send(MathHostJob.encode(Request.of(input.kind, png)))
            val response = ComputerJob.reply(raw, Response.serializer())
            return FormulaText.candidates(response.candidates)
        }
    }
}
