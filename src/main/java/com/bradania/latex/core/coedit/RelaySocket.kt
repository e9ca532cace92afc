/*
 * Outbound side of a relay connection: send text, or close it.
 */
package com.bradania.latex.core.coedit

interface RelaySocket {
    fun close()

    fun send(text: String)
}
