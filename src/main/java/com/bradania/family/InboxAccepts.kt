package com.bradania.family

import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** The inbox item kinds an edition takes in, so the readers only offer what it can receive. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class InboxAccepts(
    @Serializable(with = InstantSerializer::class)
    val updatedAt: Instant,
    val kinds: List<InboxItem.Kind>,
) {
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    private val version: Int = VERSION

    fun encode(): String = FORMAT.encode(this)

    companion object {
        const val VERSION = 1
        private val FORMAT = FamilyFormat(serializer(), VERSION)

        fun of(now: Instant, kinds: List<InboxItem.Kind>): InboxAccepts = InboxAccepts(now, kinds)

        fun decode(text: String): InboxAccepts = FORMAT.decode(text)
    }
}
