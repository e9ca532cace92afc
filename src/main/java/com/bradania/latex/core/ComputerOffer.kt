/*
 * Packs a computer's pairing offer into one URI-like text and parses it back. encode writes the
 * fields v, k, n and p, then an optional list a, escaping free text so it cannot split fields.
 * decode reverses this, checks each field and returns null on the first failure. bases pairs each
 * address with the port and keeps those ComputerProtocol accepts as doors.
 */
package com.bradania.latex.core

/**
 * A computer's pairing offer: its 32-byte host [key], the service name and port that
 * identify it, and [addresses] it can also be reached at.
 */
class ComputerOffer(
    val key: ByteArray,
    val serviceName: String,
    val port: Int,
    val addresses: List<String> = emptyList(),
) {
    /** The offered addresses as base URLs, keeping only those that are doors. */
    val bases: List<String>
        get() = addresses
            .map { ComputerProtocol.baseUrl(it, port) }
            .filter { ComputerProtocol.isDoor(it) }

    /** The encoded payload: `bradania-latex://pair?v=1&k=…&n=…&p=…&a=…`. */
    fun encode(): String = buildString {
        append(SCHEME).append("?v=").append(VERSION)
        append("&k=").append(Base64URL.encode(key))
        append("&n=").append(escape(serviceName))
        append("&p=").append(port)
        if (addresses.isNotEmpty()) {
            // Each address is escaped before joining, so a comma inside an address becomes %2C and
            // does not split the list when decoded.
            append("&a=").append(addresses.joinToString(",") { escape(it) })
        }
    }

    /**
     * Kotlin arrays compare by identity, so the key bytes are compared by content.
     */
    override fun equals(other: Any?): Boolean = other is ComputerOffer &&
        key.contentEquals(other.key) && serviceName == other.serviceName &&
        port == other.port && addresses == other.addresses

    /**
     * addresses is left out, yet equal offers still get equal hashes.
     */
    override fun hashCode(): Int =
        (key.contentHashCode() * 31 + serviceName.hashCode()) * 31 + port

    companion object {
        const val SCHEME = "bradania-latex://pair"
        const val VERSION = 1

        /** Parse a payload; null when it is not a valid offer. */
        fun decode(text: String): ComputerOffer? {
            val value = text.trim()
            if (!value.startsWith("$SCHEME?")) return null
            // A pair with no '=' or an empty name (eq of 0) is dropped. If a name repeats, toMap
            // keeps its last value.
            val fields = value.removePrefix("$SCHEME?").split('&').mapNotNull { pair ->
                val eq = pair.indexOf('=')
                if (eq <= 0) null else pair.substring(0, eq) to pair.substring(eq + 1)
            }.toMap()
            // A missing or non-numeric v yields null, which differs from VERSION, so the payload
            // is rejected.
            if (fields["v"]?.toIntOrNull() != VERSION) return null
            val key = fields["k"]?.let(Base64URL::decode) ?: return null
            if (key.size != AESGCM.KEY_BYTES) return null
            val port = fields["p"]?.toIntOrNull() ?: return null
            if (port !in 1..65535) return null
            // Unescaping happens only after splitting on '&' and '=', so escaped separators
            // survive; for example, My%20PC becomes My PC.
            val name = unescape(fields["n"] ?: return null)
            if (name.isBlank()) return null
            val addresses = fields["a"]?.split(',')?.map(::unescape)?.filter { it.isNotBlank() }
                ?: emptyList()
            return ComputerOffer(key, name, port, addresses)
        }

        /**
         * '%' is escaped as well, so unescape can tell a literal percent sign from an escape.
         */
        private fun escape(value: String): String = buildString {
            for (c in value) when (c) {
                '%' -> append("%25")
                '&' -> append("%26")
                ',' -> append("%2C")
                '=' -> append("%3D")
                ' ' -> append("%20")
                else -> append(c)
            }
        }

        private fun unescape(value: String): String {
            if ('%' !in value) return value
            val out = StringBuilder(value.length)
            var i = 0
            while (i < value.length) {
                // An escape needs two hex characters after '%', so "a%2Cb" gives "a,b", while
                // "%G1" is copied unchanged.
                val hex = if (value[i] == '%' && i + 3 <= value.length) {
                    value.substring(i + 1, i + 3).toIntOrNull(16)
                } else null
                if (hex != null) {
                    out.append(hex.toChar())
                    i += 3
                } else {
                    out.append(value[i])
                    i += 1
                }
            }
            return out.toString()
        }
    }
}
