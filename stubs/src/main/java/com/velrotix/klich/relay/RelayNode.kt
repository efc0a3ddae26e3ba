// Stand-in relay node (not the real node server): the project's own MeshNode in node role behind a
// LinkServer on 127.0.0.1, with in-memory stores and hooks, a validator for the ledger, GIFs and
// sources from folders, and TURN from its own settings. It stands in for the outside relay server.
package com.velrotix.klich.relay

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.net.mesh.MeshConfig
import com.velrotix.klich.net.mesh.MeshNode
import com.velrotix.klich.net.proto.Frame
import com.velrotix.klich.net.server.LinkServer
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.toHttpDate
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.head
import io.ktor.util.date.GMTDate
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.Path.Companion.toOkioPath

/**
 * One relay on this machine. Its identity is kept in [dir], so its peerId, and with it [address],
 * stays the same across restarts. A block is signed every [blockMs] when txs are pending.
 */
class RelayNode(
    dir: File,
    port: Int = 0,
    gifDir: File? = null,
    sourceDir: File? = null,
    private val turnUrls: List<String> = emptyList(),
    private val turnUser: String = "",
    private val turnCredential: String = "",
    private val blockMs: Long = 2_000,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val identity = WalletAccount(File(dir, "vault.json").toOkioPath()).apply {
        check(if (exists()) signIn(PASSWORD.toCharArray()) else signUp(PASSWORD.toCharArray())) { "relay identity in $dir does not open" }
    }
    val ledger = RelayLedger(identity)
    val social = MemSocial()
    val packs = MemPacks()
    /** Whether new nicks are taken; the nick answer reports it as "open". */
    @Volatile var registrationOpen = true
    val mesh = MeshNode(identity, MemEnvelopeStore(), MemChunkStore(), MemAckStore(), MeshConfig(isNode = true), scope).also {
        it.ledger = ledger
        it.social = social
        it.packs = packs
        it.gifs = gifDir?.let(::FolderGifs)
        it.imports = sourceDir?.let { d -> FolderImports(d, identity) }
        it.turn = { req -> Frame.TurnResult(req, turnUrls, turnUser, turnCredential) }
    }
    private val server = LinkServer(mesh, scope, port, "127.0.0.1") {
        get("/s/nick/{nick}") {
            val nick = call.parameters["nick"].orEmpty().trim().lowercase()
            call.respondText(buildJsonObject {
                put("nick", nick); put("taken", ledger.lookup(nick) != null); put("open", registrationOpen)
            }.toString(), ContentType.Application.Json)
        }
        head("/") {
            call.response.header(HttpHeaders.Date, GMTDate().toHttpDate())
            call.respond(HttpStatusCode.OK)
        }
    }

    /** What clients list as a node: `ws://127.0.0.1:<port>#<peerId>`. */
    val address: String get() = "ws://127.0.0.1:${server.port}#${identity.peerId}"

    fun start(): String {
        mesh.start()
        server.start()
        scope.launch {
            while (isActive) {
                ledger.mint()?.let { mesh.broadcast(Frame.Blocks(listOf(it))) }
                delay(blockMs)
            }
        }
        return address
    }

    fun stop() {
        server.stop()
        mesh.stop()
        scope.cancel()
        identity.lock()
    }

    private companion object {
        const val PASSWORD = "relay-stand-in"
    }
}

/** `--dir <folder> [--port <n>] [--gifs <folder>] [--sources <folder>] [--turn <url>]... [--turn-user <u>] [--turn-credential <c>]` */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).filter { it.size == 2 }.groupBy({ it[0] }, { it[1] })
    fun opt(name: String) = opts[name]?.last()
    val relay = RelayNode(
        dir = File(opt("--dir") ?: "relay-data"),
        port = opt("--port")?.toInt() ?: 0,
        gifDir = opt("--gifs")?.let(::File),
        sourceDir = opt("--sources")?.let(::File),
        turnUrls = opts["--turn"].orEmpty(),
        turnUser = opt("--turn-user").orEmpty(),
        turnCredential = opt("--turn-credential").orEmpty(),
    )
    println(relay.start())
    Runtime.getRuntime().addShutdownHook(Thread { relay.stop() })
    Thread.currentThread().join()
}
