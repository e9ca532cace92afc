package com.bradania.latex.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** The formula model's token vocabulary (its `vocab.json`, token to id), read backwards. */
class FormulaVocabulary(private val tokens: Map<Int, String>) {

    /**
     * The text of decoded [ids]: special ids skipped, the byte-level pieces joined and turned
     * back into UTF-8 text, so `Ġ` gives a space.
     */
    fun text(ids: List<Int>): String {
        val pieces = ids.filter { it !in TexTeller.special }.mapNotNull { tokens[it] }.joinToString("")
        val bytes = pieces.map { unicodeToByte[it] ?: it.code.toByte() }.toByteArray()
        return bytes.decodeToString().trim()
    }

    companion object {
        fun fromJson(text: String): FormulaVocabulary {
            val map = Json.parseToJsonElement(text) as JsonObject
            return FormulaVocabulary(
                map.entries.mapNotNull { (token, id) -> (id as? JsonPrimitive)?.intOrNull?.let { it to token } }.toMap(),
            )
        }

        /**
         * Byte-level BPE writes each byte as one character: printable Latin-1 stands for itself,
         * every other byte for 256 plus its rank among those others.
         */
        private val unicodeToByte: Map<Char, Byte> = run {
            val printable = ('!'.code..'~'.code) + ('¡'.code..'¬'.code) + ('®'.code..'ÿ'.code)
            var next = 256
            (0..255).associate { b -> (if (b in printable) b.toChar() else (next++).toChar()) to b.toByte() }
        }
    }
}
