package com.bradania.family

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/**
 * The reply to a CheckTextRequest: the id of the request it answers and one
 * item per paper with its status.
 */
@Serializable
data class CheckTextAnswer(
    val request: String,
    val edition: String,
    @Serializable(with = InstantSerializer::class) val updatedAt: Instant,
    @Serializable(with = StrictBooleanSerializer::class) val complete: Boolean,
    val papers: List<Item>
) {
    @Serializable
    enum class Status {
        /**
         * These names are what is written and read, so renaming a constant is harmless but
         * changing a name breaks existing text.
         */
        @SerialName("ready") READY,
        @SerialName("pending") PENDING,
        @SerialName("notOnDevice") NOT_ON_DEVICE,
        @SerialName("noPDF") NO_PDF,
        @SerialName("notInLibrary") NOT_IN_LIBRARY,
        @SerialName("unreadable") UNREADABLE,
        @SerialName("tooLarge") TOO_LARGE,
    }

    @Serializable
    data class Item(
        @Serializable(with = WholeNumberSerializer::class) val index: Int,
        @Serializable(with = PaperRefSerializer::class) val ref: PaperRef? = null,
        val doi: String? = null,
        val status: Status,
        /** The text file, when there is one. */
        val file: String? = null,
        /** The SHA-1 of that file's content, when there is one. */
        val contentSha1: String? = null
    ) {
        init {
            // A missing hash is allowed, but a present one must pass isSha1.
            if (contentSha1 != null) {
                if (!CheckPaperText.isSha1(contentSha1)) throw SerializationException("Not a SHA-1")
            }
            // A ready item must carry its ref, file and SHA-1, while any other status may leave
            // all three null.
            if (status == Status.READY) {
                if (!(ref != null && file != null && contentSha1 != null)) {
                    throw SerializationException("ready without its ref, file or SHA-1")
                }
            }
        }
    }

    /** Encodes the answer as text. */
    fun encode(): String = FORMAT.encode(this)

    companion object {
        const val VERSION = 1

        private val FORMAT = FamilyFormat(serializer(), VERSION)

        /** Reads an answer from its text. */
        fun decode(text: String): CheckTextAnswer = FORMAT.decode(text)
    }

    /**
     * This runs on construction as well as on decode, so an answer with a malformed request id is
     * never built, and decode reports it as bad input.
     */
    init {
        if (!CheckTextRequest.isId(request)) throw SerializationException("Not a request id: $request")
    }

    // Written with the answer but left out of equality, copy and toString.
    @Serializable(with = WholeNumberSerializer::class)
    private val version: Int = VERSION
}
