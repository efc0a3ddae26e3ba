/*
 * Adapts a Ktor WebSocket session to FrameIO, with each message travelling as one binary frame.
 * connect() opens client sessions through one shared CIO client, and a session from either side
 * can be wrapped. The closed deferred is the shared end-of-session signal: receive() completes it
 * when the incoming channel ends, and close() completes it before starting the close handshake.
 */
package com.velrotix.klich.net.link

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.URLProtocol
import io.ktor.http.encodedPath
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** [FrameIO] over a Ktor WebSocket session (either side): one binary message per FrameIO message. */
class WsFrameIO(private val ws: DefaultWebSocketSession) : FrameIO {
    /** Completes once the session is closed, from either side. */
    val closed = CompletableDeferred<Unit>()

    override suspend fun send(bytes: ByteArray) = ws.send(Frame.Binary(true, bytes))

    override suspend fun receive(): ByteArray? {
        while (true) {
            // receiveCatching gives null on a closed channel instead of throwing, which ends the
            // message stream with null.
            val f = ws.incoming.receiveCatching().getOrNull() ?: run { closed.complete(Unit); return null }
            // Non-binary frames are skipped, and the loop waits for the next frame.
            if (f is Frame.Binary) return f.readBytes()
        }
    }

    override fun close() {
        // complete() returns true only on the first call, so the close handshake starts once. The
        // handshake gets 3,000 ms, any failure in it is ignored, and the session is cancelled
        // afterwards either way.
        if (closed.complete(Unit)) ws.launch { withTimeoutOrNull(3_000) { runCatching { ws.close() } } }.invokeOnCompletion { ws.cancel() }
    }

    companion object {
        /** Largest message: the biggest SecureLink record (the 16 MB `bytes` bucket of a link). */
        const val MAX_FRAME = 16L * 1024 * 1024

        /**
         * Built on the first connect and shared by every outgoing session.
         */
        private val client by lazy { HttpClient(CIO) { install(WebSockets) { maxFrameSize = MAX_FRAME } } }

        /** Dials [addr] (ws or wss; with [PeerAddress.front] the connection goes there, `Host:` stays the host). */
        suspend fun connect(addr: PeerAddress): WsFrameIO = WsFrameIO(client.webSocketSession {
            url {
                protocol = if (addr.tls) URLProtocol.WSS else URLProtocol.WS
                host = addr.front ?: addr.host
                port = addr.port
                encodedPath = addr.path
            }
            // The connection goes to the front domain while the Host header keeps the real host.
            if (addr.front != null) header(HttpHeaders.Host, addr.host)
        })
    }
}
