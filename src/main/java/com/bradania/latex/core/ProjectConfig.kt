package com.bradania.latex.core

import com.bradania.family.CollectionLinks
import java.io.File
import java.util.UUID
import kotlin.io.readText
import kotlin.io.resolve
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The project's `.bradania-latex.json`: identity and settings, stored as small JSON.
 */
data class ProjectConfig(
    /** The project's sync identity. */
    val serverID: String,
    /** Which .tex to compile (relative to the root). */
    val main: String? = null,
    /** Compiler id. */
    val compiler: String? = null,
    /** Files without a version are read as version 1. */
    val version: Int = 1,
    /** The local identity of the project. Null until first assigned. */
    val localID: String? = null,
    /** The project's bibliography source. Optional. */
    val references: References? = null,
) {
    /**
     * Link to a reference collection and the `.bib` file it is written to.
     */
    data class References(
        val edition: String,
        val library: String,
        val collection: String,
        val subcollections: Boolean = true,
        val bib: String = DEFAULT_BIB,
        val writtenSHA256: String? = null,
        /** Default off; absent in a file it reads as off. */
        val marksOff: Boolean = false,
    ) {
        /**
         * Only the collection coordinates; the bib path, hash and marksOff are not part of the
         * link.
         */
        val link: CollectionLinks.Link
            get() = CollectionLinks.Link(
                edition = edition,
                library = library,
                collection = collection,
                subcollections = subcollections,
            )

        internal fun toJson(): JsonObject = buildJsonObject {
            // Keys are written in alphabetical order here and in encode, so the same config always
            // gives the same text.
            put("bib", bib)
            put("collection", collection)
            put("edition", edition)
            put("library", library)
            put("marksOff", marksOff)
            put("subcollections", subcollections)
            // Left out when null; of() reads a missing key back as null.
            writtenSHA256?.let { put("writtenSHA256", it) }
        }

        companion object {
            const val DEFAULT_BIB = "bradania.bib"

            internal fun of(obj: JsonObject): References =
                References(
                    edition = obj.required("edition"),
                    library = obj.required("library"),
                    collection = obj.required("collection"),
                    subcollections = obj.bool("subcollections") ?: true,
                    bib = obj.optional("bib") ?: DEFAULT_BIB,
                    writtenSHA256 = obj.optional("writtenSHA256"),
                    marksOff = obj.bool("marksOff") ?: false,
                )
        }
    }

    fun encode(): String =
        buildJsonObject {
            compiler?.let { put("compiler", it) }
            localID?.let { put("localID", it) }
            main?.let { put("main", it) }
            references?.let { put("references", it.toJson()) }
            put("serverID", serverID)
            // Always writes the current VERSION rather than the version field, so re-saving a
            // version-1 file makes it version 2.
            put("version", VERSION)
        }.toString()

    fun save(project: File) {
        writeWhole(project.resolve(FILE_NAME), encode())
    }

    companion object {
        const val FILE_NAME = ".bradania-latex.json"
        const val VERSION = 2

        fun decode(text: String): ProjectConfig? =
            try {
                val obj = Json.parseToJsonElement(text).jsonObject
                ProjectConfig(
                    serverID = obj.required("serverID"),
                    main = obj.optional("main"),
                    compiler = obj.optional("compiler"),
                    version = obj.int("version") ?: 1,
                    localID = obj.optional("localID"),
                    references = (obj["references"] as? JsonObject)?.let { runCatching { References.of(it) }.getOrNull() },
                )
            } catch (_: Throwable) {
                // Any parse or type failure, including a missing serverID, gives null.
                null
            }

        fun read(project: File): ProjectConfig? =
            try {
                decode(project.resolve(FILE_NAME).readText())
            } catch (_: Throwable) {
                null
            }

        /**
         * The project's config, minting identity (and the local id) on first
         * open and assigning the local id to files that lack one.
         */
        fun load(project: File): ProjectConfig {
            var config = read(project)
            if (config != null) {
                if (config.localID == null) {
                    // Persist the new local id at once, so later loads keep the same one.
                    config = config.copy(localID = randomName())
                    config.save(project)
                }
                return config
            }
            // A missing, unreadable or corrupt file is treated alike: a new identity is minted and
            // written over it. The server id gets a "p" prefix; the local id has none.
            return ProjectConfig(serverID = "p" + randomName(), localID = randomName()).also { it.save(project) }
        }

        /**
         * A random UUID with dashes removed: 32 lowercase hex characters.
         */
        fun randomName(): String = UUID.randomUUID().toString().replace("-", "").lowercase()

        // Typed accessors: absent or JSON null reads as null, a value of the wrong type fails.
        private fun JsonObject.value(name: String): JsonPrimitive? = this[name]?.takeIf { it !is JsonNull } as JsonPrimitive?

        private fun JsonObject.optional(name: String): String? =
            value(name)?.let {
                // A number or boolean in a string field fails rather than being converted to text.
                require(it.isString)
                it.content
            }

        private fun JsonObject.required(name: String): String =
            requireNotNull(optional(name)) { "Required value was null." }

        private fun JsonObject.bool(name: String): Boolean? =
            value(name)?.let {
                // A quoted "true" fails; only a bare JSON boolean is accepted.
                require(!it.isString)
                it.boolean
            }

        private fun JsonObject.int(name: String): Int? =
            value(name)?.let {
                require(!it.isString)
                it.int
            }
    }
}
