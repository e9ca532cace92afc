package com.bradania.family

import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** Which edition a family file belongs to, and when it was last updated. */
@Serializable
data class Owner(
    val edition: String,
    @Serializable(with = InstantSerializer::class) val updatedAt: Instant,
) {
    // Always written out, even when it holds the default.
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    private val version: Int = VERSION

    fun encode(): String = FORMAT.encode(this)

    companion object {
        // Shared by the default of version and by FORMAT, so the written version and the one
        // FORMAT is built with always agree.
        const val VERSION = 1
        // Built once and used by both encode and decode.
        private val FORMAT = FamilyFormat(serializer(), VERSION)

        fun decode(text: String): Owner = FORMAT.decode(text)
    }
}
