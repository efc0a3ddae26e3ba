/*
 * Runs the mesh engine over encrypted links. Each link becomes a Peer, and up() launches a reading
 * and a writing coroutine for it; reader() decodes and dispatches frames, and writer() drains the
 * outgoing queue. Envelopes, acks and chunks are kept in the injected stores and exchanged when a
 * link comes up and as frames arrive; envelopes are forwarded hop by hop and dropped once their
 * ack is seen. Requests to a node carry a random req id and wait in waiters for the answer on the
 * same link, while chunk fetches share one ChunkWait per id. start() runs the periodic upkeep, and
 * stop() ends the node for good.
 */
package com.velrotix.klich.net.mesh

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.chunk.Chunker
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.crypto.Pow
import com.velrotix.klich.common.crypto.api.LocalIdentity
import com.velrotix.klich.common.ledger.NameRecord
import com.velrotix.klich.common.ledger.Tx
import com.velrotix.klich.common.model.ChannelMeta
import com.velrotix.klich.common.model.Envelope
import com.velrotix.klich.common.model.Page
import com.velrotix.klich.common.model.Post
import com.velrotix.klich.common.model.Removal
import com.velrotix.klich.common.now
import com.velrotix.klich.common.seal.Sealer
import com.velrotix.klich.common.store.AckStore
import com.velrotix.klich.common.store.ChunkStore
import com.velrotix.klich.common.store.EnvelopeStore
import com.velrotix.klich.common.toHex
import com.velrotix.klich.common.unb64
import com.velrotix.klich.net.link.FrameIO
import com.velrotix.klich.net.link.PeerAddress
import com.velrotix.klich.net.link.SecureLink
import com.velrotix.klich.net.link.WsFrameIO
import com.velrotix.klich.net.proto.Frame
import com.velrotix.klich.net.security.SeenCache
import com.velrotix.klich.stickers.StickerPack
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The mesh engine: encrypted links to peers and nodes, store-and-forward of envelopes and acks,
 * chunks, ledger sync, and requests to nodes matched by `req`. Listening is [LinkServer]'s job; it
 * hands inbound links to [accept]. In node role ([MeshConfig.isNode]) it serves client requests
 * through the hooks below; in client role it only asks.
 */
class MeshNode(
    val localId: LocalIdentity,
    private val envelopes: EnvelopeStore,
    private val chunks: ChunkStore,
    private val acks: AckStore,
    val cfg: MeshConfig = MeshConfig(),
    scope: CoroutineScope,
) {
    /**
     * A child of the caller's job: cancelling the caller ends the node, while a failing link
     * coroutine does not cancel its siblings.
     */
    private val job = SupervisorJob(scope.coroutineContext[Job])
    private val scope = CoroutineScope(scope.coroutineContext + job)
    /**
     * Keyed by a local link number, because one peerId can hold several links.
     */
    private val links = ConcurrentHashMap<Long, Peer>()
    private val linkIds = AtomicLong()
    /**
     * Sent in the handshake; only node role announces the "node" capability.
     */
    private val caps = if (cfg.isNode) listOf("node") else emptyList()
    /**
     * Keys carry a "tx:" or "env:" prefix, so transaction and envelope ids share one cache without
     * clashing.
     */
    private val seen = SeenCache(20_000)
    /**
     * Chunk ids that publishChunks could not send for lack of a node link; up() pins them on the
     * next node link and then forgets them.
     */
    private val unpinned = ConcurrentHashMap.newKeySet<String>()
    /**
     * Binds a request id to the link it went out on, so only that link's answer counts and
     * dropping the link fails the wait.
     */
    private class Waiter(val linkId: Long, val reply: CompletableDeferred<Frame> = CompletableDeferred())
    private val waiters = ConcurrentHashMap<String, Waiter>()
    /**
     * asked starts at Int.MAX_VALUE so that a miss arriving before the real count is set cannot
     * end the wait; once missed reaches asked, every asked link has missed.
     */
    private class ChunkWait(@Volatile var asked: Int = Int.MAX_VALUE, val missed: AtomicInteger = AtomicInteger(),
                            val reply: CompletableDeferred<ByteArray> = CompletableDeferred())
    private val chunkWaiters = ConcurrentHashMap<String, ChunkWait>()
    /**
     * Non-null once started, which makes start() run only once.
     */
    private var maintenance: Job? = null

    private val _peers = MutableStateFlow<List<PeerInfo>>(emptyList())
    /** One entry per live link; several links may share a peerId (one account, several devices). */
    val peersFlow: StateFlow<List<PeerInfo>> = _peers
    /**
     * tryEmit never suspends: when 64 events are buffered for a slow collector, further events are
     * dropped.
     */
    private val _events = MutableSharedFlow<MeshEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<MeshEvent> = _events

    /** Ledger bridge for tx/block sync and name lookups; set before [start]. */
    @Volatile var ledger: LedgerHooks? = null
    /** Each new envelope addressed to [localId], once per id. */
    @Volatile var onEnvelope: suspend (Envelope) -> Unit = {}
    /** Each first-seen ack: envelope id and its secret. */
    @Volatile var onAck: (String, ByteArray) -> Unit = { _, _ -> }

    // Node role: what the node program hands in. Unset hooks answer "unsupported" or empty.
    @Volatile var social: SocialHooks? = null
    @Volatile var packs: PackHooks? = null
    @Volatile var imports: ImportHooks? = null
    @Volatile var gifs: GifProvider? = null
    /** TURN answer for a request id. */
    @Volatile var turn: ((req: String) -> Frame.TurnResult)? = null

    /** Maintenance: keepalive, idle close, purge and flush of the stores. */
    fun start() {
        if (maintenance != null) return
        // Ticks every 10 s. A link silent for over 90 s is dropped, and one we have not written to
        // for 25 s gets a ping. Every sixth tick, about once a minute, the stores are purged and
        // chunks are flushed.
        maintenance = scope.launch {
            var tick = 0
            while (isActive) {
                delay(10_000)
                val t = now()
                for (p in links.values) {
                    if (t - p.lastRecv > IDLE_CLOSE_MS) drop(p) else if (t - p.lastSent > KEEPALIVE_MS) ping(p)
                }
                if (++tick % 6 == 0) try {
                    // Store errors are swallowed so that upkeep runs again on the next round.
                    envelopes.purgeExpired(t); acks.purgeExpired(t); chunks.purgeExpired(t); chunks.flush()
                } catch (e: Exception) {}
            }
        }
    }

    /** Closes all links and ends the node's jobs; the node is not restarted afterwards. */
    fun stop() {
        // Links are dropped before the job is cancelled, and chunks are flushed last because
        // upkeep no longer runs.
        links.values.forEach(::drop)
        job.cancel()
        try { chunks.flush() } catch (e: Exception) {}
    }

    // ── links ──

    /** Dials [addr]; false (never an exception) when the link does not come up or links are full. */
    suspend fun dial(addr: PeerAddress, kind: LinkKind): Boolean {
        // The limit is checked before dialling, so a full node fails without any network traffic.
        if (links.size >= cfg.maxLinks) return false
        // Kept outside withTimeout so the socket can be closed when the handshake fails or the 30
        // s timeout fires.
        var io: FrameIO? = null
        return try {
            val link = withTimeout(DIAL_TIMEOUT_MS) {
                io = WsFrameIO.connect(addr)
                SecureLink.handshake(
                    io!!, localId, initiator = true, powBits = cfg.outboundPowBits, caps = caps,
                    expectedPeerId = addr.peerId,
                )
            }
            // The link is registered only after the handshake succeeds; the address string keeps
            // the #peerId fragment.
            up(link, kind, addr.toString(), outbound = true)
            true
        } catch (e: Exception) {
            io?.close()
            false
        }
    }

    /** An inbound link from [LinkServer]; [address] is "ws://ip:port" of the remote. False: refused. */
    suspend fun accept(io: FrameIO, address: String): Boolean {
        // Inbound links use inboundPowBits and no expected peer id; the remote's identity comes
        // from the handshake.
        if (links.size >= cfg.maxLinks) return false
        val link = try {
            SecureLink.handshake(io, localId, initiator = false, powBits = cfg.inboundPowBits, caps = caps)
        } catch (e: Exception) { return false }
        up(link, LinkKind.INBOUND, address, outbound = false)
        return true
    }

    /**
     * filter copies the matches first, so drop can remove entries from links while this iterates.
     */
    fun disconnect(predicate: (PeerInfo) -> Boolean) = links.values.filter { predicate(it.info()) }.forEach(::drop)
    fun isLinked(peerId: String): Boolean = links.values.any { it.peerId == peerId }
    fun linkedAddresses(): Set<String> = links.values.mapTo(HashSet()) { it.address }
    fun pingNodes() = nodeLinks().forEach(::ping)

    /** Sends [frame] to every link but [except]. */
    fun broadcast(frame: Frame, except: Peer? = null) = links.values.forEach { if (it !== except) send(it, frame) }

    private fun up(link: SecureLink, kind: LinkKind, address: String, outbound: Boolean) {
        // A link is node-allowed when there is no allowlist or the allowlist names the remote, and
        // the link was dialled as NODE or this side is itself a node.
        val nodeAllowed = (cfg.nodeAllowlist?.contains(link.remote.peerId) ?: true) &&
            (kind == LinkKind.NODE || cfg.isNode)
        val peer = Peer(linkIds.incrementAndGet(), link, kind, address, outbound, nodeAllowed)
        // The peer is registered and published before the catch-up sends below, which queue on
        // peer.out for the writer.
        links[peer.linkId] = peer
        scope.launch { runReader(peer) }
        scope.launch { runWriter(peer) }
        publish()
        _events.tryEmit(MeshEvent.LinkUp(peer.info()))
        // What the peer may be missing: blocks, pending txs, envelopes for it, what we carry, acks and
        // unpinned chunks.
        val l = ledger
        if (peer.isNode && l != null) {
            // Asks for blocks above our height and resends our pending transactions.
            send(peer, Frame.BlocksReq(l.height() + 1))
            l.pendingTxs().forEach { send(peer, Frame.TxFrame(it)) }
        }
        // Stored envelopes addressed to this peer go out now; a node link also gets up to 500 ids
        // so it can want the ones it lacks.
        envelopes.forRecipient(peer.peerId).forEach { send(peer, Frame.Env(it)) }
        if (peer.isNode) envelopes.ids(500).takeIf { it.isNotEmpty() }?.let { send(peer, Frame.Inv(it)) }
        // The 100 most recent acks let the peer discard envelopes that were already delivered.
        acks.recent(100).forEach { (id, s) -> send(peer, Frame.Ack(id, b64(s))) }
        if (peer.isNode) unpinned.toList().forEach { id ->
            chunks.get(id)?.let { send(peer, Frame.ChunkData(id, b64(it), pin = true)) }
            // The id is removed even when the store no longer holds the chunk, so nothing is
            // retried.
            unpinned.remove(id)
        }
        // A node names the nodes it dialled itself (public addresses) to each new link.
        if (cfg.isNode) send(peer, Frame.Peers(nodeLinks().filter { it.outbound && it !== peer }.map { it.address }))
    }

    private fun drop(peer: Peer) {
        // remove() returns null after the first call, so drop runs once even though reader,
        // writer, upkeep, disconnect and stop may all call it.
        if (links.remove(peer.linkId) == null) return
        // Closing the outgoing queue ends the writer's loop.
        peer.out.close()
        peer.link.close()
        // Pending requests on this link fail with IOException, which ask() turns into null.
        waiters.values.filter { it.linkId == peer.linkId }
            .forEach { it.reply.completeExceptionally(IOException("link closed")) }
        publish()
        _events.tryEmit(MeshEvent.LinkDown(peer.peerId))
    }

    /**
     * Synchronized so that concurrent calls cannot write an older snapshot over a newer one; the
     * list is sorted by link number, which is the order the links came up.
     */
    @Synchronized private fun publish() { _peers.value = links.values.sortedBy { it.linkId }.map { it.info() } }
    /**
     * trySend never suspends; false means the queue refused the frame, for example after drop
     * closed it.
     */
    private fun send(peer: Peer, f: Frame): Boolean = peer.out.trySend(f.encode()).isSuccess
    private fun nodeLinks() = links.values.filter { it.isNode }
    /**
     * The lowest measured round trip wins, and a negative rttMs (no pong yet) ranks last. With -1,
     * 40 and 120, the 40 ms node is picked.
     */
    private fun bestNode() = nodeLinks().minByOrNull { if (it.rttMs < 0) Long.MAX_VALUE else it.rttMs }
    private fun ping(p: Peer) { p.pingAt = now(); send(p, Frame.Ping()) }

    internal suspend fun reader(peer: Peer) {
        try {
            while (true) {
                val b = peer.link.receive() ?: break
                // Set before the rate checks, so throttled traffic still keeps the link safe from
                // the idle close.
                peer.lastRecv = now()
                // Frames over the per-link frame or byte rate are discarded, not queued.
                if (!peer.frameRate.await() || !peer.byteRate.await(b.size.toDouble())) continue
                val f = try { Frame.decode(b) } catch (e: IllegalArgumentException) { continue }
                // Other handler errors are swallowed so one bad frame does not end the link;
                // cancellation still propagates.
                try { handle(peer, f) } catch (e: CancellationException) { throw e } catch (e: Exception) {}
            }
        } catch (e: Exception) {
        } finally { drop(peer) }
    }

    internal suspend fun writer(peer: Peer) {
        try {
            // lastSent feeds the keepalive check in start().
            for (b in peer.out) { peer.link.send(b); peer.lastSent = now() }
        } catch (e: Exception) {
        } finally { drop(peer) }
    }

    // ── inbound dispatch ──

    private suspend fun handle(peer: Peer, f: Frame) {
        // A Pong counts only after our own ping has set pingAt. Peers lists are taken only by a
        // client, and only from node links.
        when (f) {
            is Frame.Ping -> send(peer, Frame.Pong(f.pad))
            is Frame.Pong -> if (peer.pingAt > 0) { peer.rttMs = now() - peer.pingAt; publish() }
            is Frame.Peers -> if (peer.isNode && !cfg.isNode) _events.tryEmit(MeshEvent.NodesLearned(f.addrs))
            is Frame.Env -> if (peer.envelopeRate.await()) onEnv(peer, f.env)
            is Frame.Ack -> onAckFrame(peer, f)
            is Frame.Inv -> {
                val want = ArrayList<String>()
                // Only the first 500 ids are looked at. An id we hold an ack for is answered with
                // that ack so the sender can drop the envelope, and an id we neither acked nor
                // hold is wanted.
                for (id in f.ids.take(500)) {
                    val s = acks.get(id)
                    if (s != null) send(peer, Frame.Ack(id, b64(s))) else if (!envelopes.has(id)) want += id
                }
                if (want.isNotEmpty()) send(peer, Frame.Want(want))
            }
            is Frame.Want -> f.ids.take(500).forEach { id -> envelopes.get(id)?.let { send(peer, Frame.Env(it)) } }
            is Frame.TxFrame -> if (ledger?.onTx(f.tx) == true && seen.add("tx:" + f.tx.id))
                // Relayed only when the ledger accepts the tx and it is seen for the first time;
                // the && means a rejected tx is never marked seen. A node relays to every other
                // link, and a client relays only to node links.
                links.values.forEach { if (it !== peer && (cfg.isNode || it.isNode)) send(it, f) }
            is Frame.BlocksReq -> ledger?.blocksFrom(f.from, BLOCK_BATCH)?.takeIf { it.isNotEmpty() }
                ?.let { send(peer, Frame.Blocks(it)) }
            is Frame.Blocks -> ledger?.let { l ->
                if (l.onBlocks(f.blocks, fromNode = peer.isNode) && f.blocks.size >= BLOCK_BATCH)
                    // A full batch of 100 means more may follow, so the next batch is requested; a
                    // shorter batch ends the catch-up.
                    send(peer, Frame.BlocksReq(l.height() + 1))
            }
            is Frame.ChunkGet ->
                send(peer, chunks.get(f.id)?.let { Frame.ChunkData(f.id, b64(it)) } ?: Frame.ChunkMiss(f.id))
            is Frame.ChunkData -> onChunk(peer, f)
            is Frame.ChunkMiss -> chunkWaiters[f.id]?.let {
                // When the misses reach the number of links asked, the fetch fails with
                // NoSuchElementException.
                if (it.missed.incrementAndGet() >= it.asked) it.reply.completeExceptionally(NoSuchElementException(f.id))
            }
            is Frame.NameQuery -> send(peer, Frame.NameResult(f.req, ledger?.lookup(f.nick)))
            // Answers to our requests count only from the link that the request went to.
            is Frame.SocialAck -> answer(peer, f.req, f)
            is Frame.Posts -> answer(peer, f.req, f)
            is Frame.PagesResult -> answer(peer, f.req, f)
            is Frame.PacksFound -> answer(peer, f.req, f)
            is Frame.ImportFound -> answer(peer, f.req, f)
            is Frame.ImportPicked -> answer(peer, f.req, f)
            is Frame.NameResult -> answer(peer, f.req, f)
            is Frame.GifResult -> answer(peer, f.req, f)
            is Frame.GifData -> answer(peer, f.req, f)
            is Frame.TurnResult -> answer(peer, f.req, f)
            else -> if (cfg.isNode) serve(peer, f)?.let { send(peer, it) }
        }
    }

    private fun answer(peer: Peer, req: String, f: Frame) {
        // A reply with an unknown req, or one arriving on another link, is ignored.
        waiters[req]?.takeIf { it.linkId == peer.linkId }?.reply?.complete(f)
    }

    private fun onEnv(peer: Peer, env: Envelope) {
        // Envelopes that are expired, short on proof-of-work, or already acked are dropped.
        if (env.ttl < now() || !Pow.check(env.powData(), env.pow, ENV_POW_BITS) || acks.get(env.id) != null) return
        if (env.to == localId.peerId) {
            // seen limits delivery to once per id. The callback runs in its own coroutine so a
            // slow handler does not stall this reader, and its errors are ignored.
            if (seen.add("env:" + env.id)) scope.launch { try { onEnvelope(env) } catch (e: Exception) {} }
            return
        }
        // It is carried until acked or expired, and handed on to the recipient, else (client) to the nodes.
        val c = env.copy(hops = env.hops + 1)
        // An envelope that has already made 8 hops is not carried, while one with 7 is stored as
        // 8. A false from put also stops forwarding.
        if (env.hops >= MAX_HOPS || !envelopes.put(c)) return
        val to = links.values.filter { it.peerId == env.to && it !== peer }
        // If the recipient has no other link, a client hands the envelope to its other node links.
        // A node only keeps it, and up() delivers it when the recipient links.
        to.ifEmpty { if (cfg.isNode) emptyList() else nodeLinks().filter { it !== peer } }
            .forEach { send(it, Frame.Env(c)) }
    }

    private fun onAckFrame(peer: Peer, f: Frame.Ack) {
        val secret = try { unb64(f.secret) } catch (e: IllegalArgumentException) { return }
        val env = envelopes.get(f.id)
        // The secret is checked against ackHash only when we hold the envelope; an ack for an
        // unknown id is stored unchecked.
        if (env != null && !Sealer.checkAck(env.ackHash, secret)) return
        // A known ack stops here, which ends the chain of rebroadcasts.
        if (acks.get(f.id) != null) return
        // The ack is kept as long as the envelope would have lived, or else 14 days.
        acks.put(f.id, secret, env?.ttl ?: (now() + ACK_KEEP_MS))
        envelopes.remove(f.id)
        onAck(f.id, secret)
        broadcast(f, except = peer)
    }

    private fun onChunk(peer: Peer, f: Frame.ChunkData) {
        val w = chunkWaiters[f.id]
        val pin = f.pin && cfg.isNode
        // Unrequested data is ignored unless it is a pin sent to a node.
        if (w == null && !pin) return
        val bytes = try { unb64(f.data) } catch (e: IllegalArgumentException) { return }
        // The id must equal the content's hash id, so data cannot be stored under another chunk's
        // id.
        if (Chunker.idOf(bytes) != f.id) return
        // Pinned uploads (node role) and fetched copies each have their own term and per-owner quota.
        val days = if (pin) cfg.pinDays else cfg.cacheDays
        val quota = if (pin) cfg.pinQuotaPerOwner else cfg.cacheQuotaPerOwner
        // The quota is per sending peerId. Over the quota the chunk is not stored, but a waiting
        // fetch still gets the bytes.
        if (chunks.usageOf(peer.peerId) + bytes.size <= quota)
            // With cacheDays 7, the entry expires 7 × 86,400,000 = 604,800,000 ms from now.
            chunks.put(f.id, bytes, now() + days * DAY_MS, peer.peerId)
        w?.reply?.complete(bytes)
    }

    // ── node role: client requests through the hooks ──

    private suspend fun serve(peer: Peer, f: Frame): Frame? {
        val s = social
        val pk = packs
        val h = peer.host
        // A null result sends no reply: query frames go unanswered when the social hook is unset,
        // and PackInstall never gets one.
        return when (f) {
            is Frame.PostPub -> sack(f.req, s?.let { if (f.post.verify()) it.publish(f.post, h) else BAD_SIG })
            is Frame.ChannelPub -> sack(f.req, s?.let { if (f.meta.verify()) it.meta(f.meta, h) else BAD_SIG })
            is Frame.PagePub -> sack(f.req, s?.let { if (f.page.verify()) it.page(f.page, h) else BAD_SIG })
            is Frame.RemovePub -> sack(f.req, s?.let { if (verified(f.removal)) it.remove(f.removal, h) else BAD_SIG })
            is Frame.ReportPub -> sack(f.req, s?.let { it.report(f.target, f.reason, h); "" })
            is Frame.LikePub -> sack(f.req, s?.like(f.like, h))
            is Frame.FeedQuery -> s?.let { posts(f.req, it, it.feed(f.authors, f.before, f.limit, f.viewer), f.viewer) }
            is Frame.ChannelQuery -> s?.let {
                val (meta, ps) = it.channel(f.author, f.before, f.limit)
                posts(f.req, it, ps, f.viewer, meta)
            }
            is Frame.CommentsQuery -> s?.let { posts(f.req, it, it.comments(f.postId), "") }
            is Frame.SearchQuery -> s?.let {
                val (ps, pages) = it.search(f.q, f.before, 30)
                posts(f.req, it, ps, f.viewer, pages = pages)
            }
            is Frame.PagesQuery -> Frame.PagesResult(f.req, s?.let {
                // A non-empty handle takes precedence over owner and yields at most one page.
                if (f.handle.isNotEmpty()) listOfNotNull(it.pageByHandle(f.handle)) else it.pagesOf(f.owner)
            }.orEmpty())
            is Frame.PackPub -> sack(f.req, pk?.let { if (f.pack.verify()) it.publish(f.pack) else BAD_SIG })
            is Frame.PackFind -> found(f.req, pk) { it.find(f.q, f.kind, f.owner) }
            is Frame.PackGet -> found(f.req, pk) { it.get(f.ids) }
            is Frame.PackInstall -> { pk?.install(f.id, peer.peerId, f.on); null }
            is Frame.ImportSearch ->
                Frame.ImportFound(f.req, imports?.search(f.platform, f.q).orEmpty(), imports?.platforms().orEmpty())
            is Frame.ImportPick -> imports?.pick(f.platform, f.input, peer.peerId)
                ?.let { Frame.ImportPicked(f.req, true, page = it.second) }
                ?: Frame.ImportPicked(f.req, false, "not found")
            is Frame.GifQuery -> gifs?.let { Frame.GifResult(f.req, it.search(f.q)) }
                ?: Frame.GifResult(f.req, emptyList(), available = false)
            is Frame.GifFetch -> Frame.GifData(f.req, gifs?.fetch(f.url)?.let(::b64))
            is Frame.TurnQuery -> turn?.invoke(f.req) ?: Frame.TurnResult(f.req)
            else -> null
        }
    }

    /** A hook's result [r] is "" when accepted, else the refusal reason; null means there is no hook. */
    private fun sack(req: String, r: String?) =
        Frame.SocialAck(req, r == "", if (r == null) "unsupported" else r.ifEmpty { null })

    /**
     * Unless a caller passes its own pages, as search does, they are looked up from the distinct
     * page refs of the posts.
     */
    private fun posts(req: String, s: SocialHooks, ps: List<Post>, viewer: String, meta: ChannelMeta? = null,
                      pages: List<Page> = s.pageMeta(ps.mapNotNull { it.page }.distinct())): Frame.Posts {
        val ids = ps.map { it.id }
        // Like counts and the viewer's own likes come for the same id list as the comment counts.
        val (likes, liked) = s.likes(ids, viewer)
        return Frame.Posts(req, ps, meta, s.commentCounts(ids), likes, liked, pages)
    }

    private fun found(
        req: String, pk: PackHooks?, q: (PackHooks) -> List<StickerPack>,
    ): Frame.PacksFound {
        val ps = pk?.let(q).orEmpty()
        // pk!! is reached only for a non-empty list, which needs pk to be set.
        return Frame.PacksFound(req, ps, ps.associate { it.id to pk!!.installs(it.id) })
    }

    /** Removal has no verify(): the key must hash to `by` and sign canonical(). */
    private fun verified(r: Removal) = try {
        val pub = unb64(r.byPub)
        // The key must hash to the stated peer id before the signature is checked; any decode
        // error counts as unverified.
        Crypto.peerIdOf(pub) == r.by && Crypto.verify(pub, r.canonical().toByteArray(), unb64(r.sig))
    } catch (e: Exception) { false }

    // ── outgoing: client jobs ──

    /** Our own tx goes to every link on each call (resends are meant); received ones are relayed once. */
    fun submitTx(tx: Tx) {
        // Marked seen first, so an echo from a peer is not relayed again; the ledger's answer is
        // not checked.
        seen.add("tx:" + tx.id)
        ledger?.onTx(tx)
        broadcast(Frame.TxFrame(tx))
    }

    /** Carried until acked or expired; sent to the recipient's links and to the nodes (also own-device sync). */
    fun submitEnvelope(env: Envelope) {
        envelopes.put(env)
        // A link that is both the recipient and a node gets the envelope once.
        links.values.forEach { if (it.peerId == env.to || it.isNode) send(it, Frame.Env(env)) }
    }

    fun broadcastAck(id: String, secret: ByteArray) {
        // Works like onAckFrame for our own ack, but sends to every link and has no duplicate
        // check.
        acks.put(id, secret, envelopes.get(id)?.ttl ?: (now() + ACK_KEEP_MS))
        envelopes.remove(id)
        broadcast(Frame.Ack(id, b64(secret)))
    }

    /** Pins chunks already stored locally on the nodes; without a node link they go at the next one. */
    fun publishChunks(chunks: List<Pair<String, ByteArray>>) {
        val nodes = nodeLinks()
        // Only ids are remembered; up() rereads the data from the chunk store later.
        if (nodes.isEmpty()) { chunks.forEach { unpinned += it.first }; return }
        for ((id, data) in chunks) {
            val f = Frame.ChunkData(id, b64(data), pin = true)
            nodes.forEach { send(it, f) }
        }
    }

    /** Local store first, then every link (nodes first); null when all miss or on timeout. */
    suspend fun fetchChunk(id: String, timeoutMs: Long = 20_000): ByteArray? {
        chunks.get(id)?.let { return it }
        var mine = false
        // computeIfAbsent makes the first caller the owner, who sends the requests; concurrent
        // callers for the same id share its reply.
        val w = chunkWaiters.computeIfAbsent(id) { mine = true; ChunkWait() }
        try {
            if (mine) {
                // true sorts after false, so a descending sort puts node links first.
                val ask = links.values.sortedByDescending { it.isNode }
                // Set before sending, so every miss is compared with the real count.
                w.asked = ask.size
                if (ask.isEmpty()) return null
                ask.forEach { send(it, Frame.ChunkGet(id)) }
            }
            return withTimeoutOrNull(timeoutMs) { awaitReply(w.reply) }
        } catch (e: NoSuchElementException) {
            // Every asked link missed.
            return null
        } finally {
            // remove(id, w) removes only this wait, never one that a later caller put in.
            if (mine) chunkWaiters.remove(id, w)
        }
    }

    /** A request to the fastest node, answered by `req`; null without a node link, on timeout or link loss. */
    suspend fun nodeRequest(timeoutMs: Long = 15_000, build: (req: String) -> Frame): Frame? =
        ask(build, timeoutMs)

    /** Fire-and-forget to the fastest node; false without a node link. */
    fun nodeSend(frame: Frame): Boolean = bestNode()?.let { send(it, frame) } ?: false

    suspend fun lookupName(nick: String): NameRecord? =
        (ask({ Frame.NameQuery(it, nick) }, 15_000) as? Frame.NameResult)?.record

    suspend fun gifSearch(q: String): Frame.GifResult? =
        ask({ Frame.GifQuery(it, q) }, 15_000) as? Frame.GifResult

    suspend fun gifFetch(url: String): ByteArray? =
        (ask({ Frame.GifFetch(it, url) }, 30_000) as? Frame.GifData)?.data
            ?.let { try { unb64(it) } catch (e: IllegalArgumentException) { null } }

    suspend fun turnServers(): Frame.TurnResult? =
        ask({ Frame.TurnQuery(it) }, 15_000) as? Frame.TurnResult

    private suspend fun ask(build: (String) -> Frame, timeoutMs: Long): Frame? {
        val peer = bestNode() ?: return null
        // 10 random bytes give a 20-character hex request id.
        val req = toHex(Crypto.randomBytes(10))
        val w = Waiter(peer.linkId)
        waiters[req] = w
        return try {
            // A refused send returns null at once instead of waiting out the timeout.
            if (!send(peer, build(req))) null else withTimeoutOrNull(timeoutMs) { awaitReply(w.reply) }
        } catch (e: IOException) {
            null
        } finally {
            // Always removed, so late answers find no waiter.
            waiters.remove(req)
        }
    }

    private companion object {
        /**
         * With the 10 s tick, a quiet link is pinged 25 to 35 s after its last send, well inside
         * the 90 s idle close.
         */
        const val KEEPALIVE_MS = 25_000L
        const val IDLE_CLOSE_MS = 90_000L
        const val DIAL_TIMEOUT_MS = 30_000L
        const val DAY_MS = 86_400_000L
        /**
         * 14 × 86,400,000 = 1,209,600,000 ms.
         */
        const val ACK_KEEP_MS = 14 * DAY_MS
        /** Sealer's envelope proof-of-work. */
        const val ENV_POW_BITS = 12
        const val MAX_HOPS = 8
        /**
         * Used both as the batch size asked of the ledger and as the size that triggers the next
         * request.
         */
        const val BLOCK_BATCH = 100
        const val BAD_SIG = "bad signature"
    }
}
