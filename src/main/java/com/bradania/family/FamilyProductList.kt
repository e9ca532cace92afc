package com.bradania.family

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/**
 * The family's product list: one [Entry] per product, written with a format [VERSION].
 *
 * Only [products] takes part in equality, hashing, copying and `toString`; the version is
 * always written out alongside them.
 */
@Serializable
data class FamilyProductList(
    val products: List<Entry>
) {

    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault
    @Serializable(WholeNumberSerializer::class)
    private val version: Int = VERSION

    fun encode(): String = FORMAT.encode(this)

    companion object {

        /** The format version this list is written with. */
        const val VERSION: Int = 1

        // The same VERSION is passed here and written into each list, so both come from one
        // constant.
        private val FORMAT = FamilyFormat(FamilyProductList.serializer(), VERSION)

        fun decode(text: String): FamilyProductList = FORMAT.decode(text)

    }

    @Serializable
    data class Entry(
        /** The product's identity; must not be empty. */
        val id: String,

        /** The App Store id. */
        val appStoreId: String? = null,

        /** The product's scheme. */
        val scheme: String? = null,

        /** The symbol glyph name. */
        val symbol: String? = null,

        /** `true` when the product must not be shown. Read strictly as a boolean. */
        @Serializable(StrictBooleanSerializer::class)
        val hidden: Boolean? = null,

        /** A single notice rule; [notices] takes precedence over it when present. */
        val notice: FamilyNoticeRule? = null,

        /** The notice rules of this product. */
        val notices: List<FamilyNoticeRule>? = null,

        /** This product's copy (see [FamilyProductText]). */
        val text: FamilyProductText? = null,

        /** The Android store state. */
        val android: Platform? = null,

        /** The desktop store state. */
        val desktop: Platform? = null
    ) {

        /**
         * Decoding runs this check too, so an empty id fails as a SerializationException like
         * other format errors.
         */
        init {
            // An entry without an id is rejected.
            if (id.isEmpty()) throw SerializationException("An empty id")
        }

        /**
         * The entry's rules with those of a zero count removed. [notices] is preferred over
         * [notice]; `null` when the entry carries neither.
         */
        val rules: List<FamilyNoticeRule>?
            get() {
                // A present notices list always wins, even when empty or all zero: notices = []
                // with notice.count = 3 yields an empty list, not [notice].
                notices?.let { return it.filter { rule -> rule.count > 0 } }

                // A zero-count notice gives an empty list, not null, so "no live rules" stays
                // distinct from "no rules carried".
                notice?.let { return if (it.count > 0) listOf(it) else emptyList() }

                return null
            }

    }

    /**
     * One store's state for one product. `package` is a keyword, hence the aliased property.
     */
    @Serializable
    data class Platform(
        /** Whether the product is live in this store. Read strictly as a boolean. */
        @Serializable(StrictBooleanSerializer::class)
        val live: Boolean? = null,

        /** The store package id, serialized as `package`. */
        @SerialName("package")
        val packageName: String? = null,

        /** The store page, which must be an absolute `https://` address. */
        val url: String? = null
    ) {

        init {
            // Only https pages are accepted.
            if (url != null && !url.startsWith("https://")) {
                throw SerializationException("Not an https page: $url")
            }
        }

    }

}
