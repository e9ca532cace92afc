/*
 * Socket events: an incoming text message, or closure with an optional code.
 */
package com.bradania.latex.core.coedit

sealed interface RelaySocketEvent {
    data class Message(val text: String) : RelaySocketEvent
    data class Closed(val code: Int?) : RelaySocketEvent
}
