/*
 * Hosts the mesh's WebSocket endpoint on an embedded Ktor CIO server that runs in the given scope.
 * start builds and launches the server once and then records the port it actually bound. stop
 * shuts the server down and clears it, so start can run again. Each WebSocket session is offered
 * to the mesh, and the handler stays suspended until the frame IO closes, which keeps the socket
 * open.
 */
package com.velrotix.klich.net.server

import com.velrotix.klich.net.link.WsFrameIO
import com.velrotix.klich.net.mesh.MeshNode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.origin
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/**
 * Ktor CIO server: WebSocket links at "/" go to [MeshNode.accept]; [routes] adds plain HTTP answers on
 * the same port. [port] 0 takes a free one; after [start] it is the bound port.
 */
class LinkServer(
    private val mesh: MeshNode,
    private val scope: CoroutineScope,
    port: Int = 0,
    private val host: String = "0.0.0.0",
    private val routes: Routing.() -> Unit = {},
) {
    @Volatile var port: Int = port
        private set
    private var server: EmbeddedServer<*, *>? = null

    fun start() {
        if (server != null) return
        val s = scope.embeddedServer(CIO, port = port, host = host) {
            install(WebSockets) { maxFrameSize = WsFrameIO.MAX_FRAME }
            routing {
                webSocket("/") {
                    val io = WsFrameIO(this)
                    val o = call.request.origin
                    if (mesh.accept(io, "ws://${o.remoteAddress}:${o.remotePort}")) io.closed.await() else io.close()
                }
                routes()
            }
        }
        s.start(wait = false)
        // Blocks until the connector has bound, so a requested port of 0 is replaced by the port
        // the OS chose.
        port = runBlocking { s.engine.resolvedConnectors().first().port }
        server = s
    }

    fun stop() {
        // Uses a 0 ms grace period and a 1000 ms hard timeout.
        server?.stop(0, 1_000)
        server = null
    }
}
