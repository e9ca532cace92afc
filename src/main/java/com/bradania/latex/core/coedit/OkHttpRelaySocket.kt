/*
 * Wraps one OkHttp WebSocket, passing each text message on as a Message event and ending in a
 * single Closed event, while send and close go straight to the socket.
 */
package com.bradania.latex.core.coedit

import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** The relay's socket over an [OkHttpClient]. */
class OkHttpRelaySocket(
    client: OkHttpClient,
    request: Request,
    events: (RelaySocketEvent) -> Unit,
) : RelaySocket {
    private val closeReported = AtomicBoolean(false)

    /**
     * Connecting starts during construction, so there is no separate open call.
     */
    private val socket = client.newWebSocket(
        request,
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) =
                events(RelaySocketEvent.Message(text))

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the peer's close with normal-closure code 1000 to complete the closing
                // handshake.
                webSocket.close(1000, null)
                // Passes the peer's close code; a failure reports null instead.
                closed(code)
            }

            // The flag keeps a close from being reported twice when both onClosing and onFailure fire.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                closed(null)

            private fun closed(code: Int?) {
                if (closeReported.compareAndSet(false, true)) events(RelaySocketEvent.Closed(code))
            }
        },
    )

    override fun send(text: String) {
        socket.send(text)
    }

    override fun close() {
        // Code 1000 is a normal closure, and no Closed event is emitted here.
        socket.close(1000, null)
    }
}
