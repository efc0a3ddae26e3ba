package com.velrotix.klich.data

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.b64
import com.velrotix.klich.common.chunk.Chunker
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.i18n.trf
import com.velrotix.klich.common.ledger.MoveBody
import com.velrotix.klich.common.ledger.NameRecord
import com.velrotix.klich.common.ledger.RegisterBody
import com.velrotix.klich.common.ledger.TransferBody
import com.velrotix.klich.common.ledger.Tx
import com.velrotix.klich.common.model.CallSignal
import com.velrotix.klich.common.model.ContactCard
import com.velrotix.klich.common.model.Envelope
import com.velrotix.klich.common.model.GroupMember
import com.velrotix.klich.common.model.GroupRules
import com.velrotix.klich.common.model.GroupState
import com.velrotix.klich.common.model.Invite
import com.velrotix.klich.common.model.KeyChange
import com.velrotix.klich.common.model.Like
import com.velrotix.klich.common.model.MediaRef
import com.velrotix.klich.common.model.Page
import com.velrotix.klich.common.model.Payload
import com.velrotix.klich.common.model.Post
import com.velrotix.klich.common.model.Profile
import com.velrotix.klich.common.model.Removal
import com.velrotix.klich.common.model.ReplyRef
import com.velrotix.klich.common.model.SyncContact
import com.velrotix.klich.common.model.SyncMsg
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.common.model.label
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.now
import com.velrotix.klich.common.seal.Sealer
import com.velrotix.klich.common.toHex
import com.velrotix.klich.common.unb64
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.local.EncryptedFile
import com.velrotix.klich.data.local.GroupEntry
import com.velrotix.klich.data.local.GroupStore
import com.velrotix.klich.data.local.LedgerStore
import com.velrotix.klich.data.local.MessageStore
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.Attachment
import com.velrotix.klich.data.model.ChatMessage
import com.velrotix.klich.data.model.ChatSummary
import com.velrotix.klich.data.model.Contact
import com.velrotix.klich.data.model.ContactStatus
import com.velrotix.klich.data.model.DeviceInfo
import com.velrotix.klich.data.model.FeedPage
import com.velrotix.klich.data.model.GifAnswer
import com.velrotix.klich.data.model.MessageStatus
import com.velrotix.klich.data.model.NearbyPeer
import com.velrotix.klich.data.model.NetMode
import com.velrotix.klich.data.model.NetState
import com.velrotix.klich.data.model.NickStatus
import com.velrotix.klich.data.model.Notice
import com.velrotix.klich.data.model.PickedSource
import com.velrotix.klich.data.model.Settings
import com.velrotix.klich.data.model.ThemeMode
import com.velrotix.klich.data.repository.LedgerRepository
import com.velrotix.klich.data.store.FileAckStore
import com.velrotix.klich.data.store.FileChunkStore
import com.velrotix.klich.data.store.FileEnvelopeStore
import com.velrotix.klich.net.discovery.Discovered
import com.velrotix.klich.net.discovery.LanBeacon
import com.velrotix.klich.net.link.PeerAddress
import com.velrotix.klich.net.mesh.LinkKind
import com.velrotix.klich.net.mesh.MeshConfig
import com.velrotix.klich.net.mesh.MeshNode
import com.velrotix.klich.net.mesh.PeerInfo
import com.velrotix.klich.net.proto.Frame
import com.velrotix.klich.net.proto.ImportPlatform
import com.velrotix.klich.net.proto.ImportSource
import com.velrotix.klich.net.server.LinkServer
import com.velrotix.klich.stickers.PackItem
import com.velrotix.klich.stickers.PackKind
import com.velrotix.klich.stickers.PackRules
import com.velrotix.klich.stickers.StickerPack
import java.util.Locale
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import okio.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * A signed-in account's session: encrypted local stores, the mesh node with its
 * server and LAN discovery, and the flows the UI observes.
 */
class Session(
    internal val account: WalletAccount,
    internal val settingsStore: SettingsStore,
    baseDir: Path,
    private val platformName: String,
    /** Called when the account is revoked. */
    private val onRevoked: () -> Unit,
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the session's
     * work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Derived once and shared by every encrypted store below; it must stay above them because
     * properties initialize in declaration order.
     */
    private val storageKey = account.storageKey()

    // ——— encrypted local storage ———
    val contacts = ContactStore(EncryptedFile(baseDir.resolve("contacts.bin"), storageKey))
    val messages = MessageStore(baseDir.resolve("chats"), storageKey)
    val groups = GroupStore(EncryptedFile(baseDir.resolve("groups.bin"), storageKey))

    // ——— mesh node + server + discovery ———
    private val envelopes = FileEnvelopeStore(baseDir.resolve("carry"), 3000, 1000)
    /**
     * 2_147_483_648 is 2^31, one more than Int.MAX_VALUE, so the value only fits as a Long.
     */
    internal val chunks = FileChunkStore(baseDir.resolve("chunks"), 2_147_483_648L)
    private val acks = FileAckStore(baseDir.resolve("acks.json"))
    /** Local index of the wallet's public ledger, checked against the trusted validators. */
    val ledger = LedgerRepository(
        LedgerStore(baseDir.resolve("ledger")),
        trusted = trustedValidators(),
    )
    /**
     * Declared after envelopes, chunks and acks, which it takes; the server and netState below
     * read mesh, so it must come first.
     */
    val mesh = MeshNode(
        localId = account,
        envelopes = envelopes,
        chunks = chunks,
        acks = acks,
        cfg = MeshConfig(false),
        scope = scope,
    )
    private val server = LinkServer(mesh, scope)
    /**
     * The provider is a lambda, so server.port is read each time beacon info is built, not fixed
     * at construction.
     */
    private val beacon = LanBeacon(
        scope,
        infoProvider = { LanBeacon.Info(account.peerId, account.nick, server.port) },
    )

    val peerId: String get() = account.peerId
    val nick: String get() = account.nick

    val settings: StateFlow<Settings> = settingsStore.state

    /** Peer discovery cache: id → (peer, lastSeen epoch ms). */
    internal val discovered = ConcurrentHashMap<String, Pair<Discovered, Long>>()
    private val _nearby = MutableStateFlow<List<NearbyPeer>>(emptyList())
    val nearby: StateFlow<List<NearbyPeer>> = _nearby

    /** Status of our nickname on the ledger; starts as PENDING. */
    private val _nickStatus = MutableStateFlow(NickStatus.PENDING)
    val nickStatus: StateFlow<NickStatus> = _nickStatus

    /**
     * Reads the current settings on every access, so a changed deviceId is picked up without
     * restarting the session.
     */
    internal val deviceId: String get() = settingsStore.value.deviceId

    /** Ephemeral, non-persisted events. */
    private val _notices = MutableSharedFlow<Notice>(extraBufferCapacity = 32)
    val notices: SharedFlow<Notice> = _notices

    /** Aggregate network snapshot. */
    val netState: StateFlow<NetState> = combine(
        mesh.peersFlow, settingsStore.state, ledger.heightFlow,
    ) { peers: List<PeerInfo>, s: Settings, h: Long ->
        NetState(
            mode = s.mode,
            nodes = peers.count { it.isNode },
            neighbors = peers.count { !it.isNode },
            listenPort = server.port,
            ledgerHeight = h,
            pingMs = peers.filter { it.isNode && it.rttMs >= 0 }.minOfOrNull { it.rttMs },
        )
    }.stateIn(scope, SharingStarted.Eagerly, NetState())

    /** One list for the main screen, newest first. A group chat appears as a
     *  contact built from its group state. */
    val chats: StateFlow<List<ChatSummary>> = combine(
        contacts.state, groups.state, messages.version,
    ) { list: List<Contact>, gs: List<GroupEntry>, _: Long ->
        val people = list.filter { it.status == ContactStatus.ACCEPTED }
        val groupChats = gs.map { groupContact(it.state) }
        (people + groupChats).map { c ->
            val msgs = messages.all(c.peerId)
            // Null when a chat has no messages; such chats sort by the contact's addedAt.
            val last = msgs.lastOrNull()
            // Unread counts only inbound messages still in RECEIVED status.
            ChatSummary(c, last, msgs.count { !it.mine && it.status == MessageStatus.RECEIVED })
        }.sortedWith(ChatsByLastActivityDescending())
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val dialing = ConcurrentHashMap.newKeySet<String>()
    private val backoff = ConcurrentHashMap<String, Pair<Long, Long>>()

    /** Media cache shared by the media views, and at most 3 downloads in flight. */
    internal val mediaCache = MediaCache()
    internal val downloads = Semaphore(3)

    /** Estimated clock offset against peers, in ms. */
    private val _clockSkew = MutableStateFlow(0L)
    val clockSkew: StateFlow<Long> = _clockSkew
    private var clockCheckedAt: Long = 0

    // ——— abuse rate limits ———
    /** Outgoing per-chat send rate limit. */
    internal val chatRate = RateLimit(burst = 20, windowMs = 10_000)

    /** Video thumbnailer installed by the platform: (video bytes, mime) → image bytes. */
    @Volatile
    var videoThumb: ((ByteArray, String) -> ByteArray?)? = null

    @Volatile
    internal var subsSyncing = false

    @Volatile
    private var founderLookup = false

    /** Feed post and comment rate limits. */
    internal val postRate = RateLimit(burst = 5, windowMs = 60_000)
    /**
     * For example, postRate allows 5 per 60_000 ms and commentRate 10 per 60_000 ms.
     */
    internal val commentRate = RateLimit(burst = 10, windowMs = 60_000)

    /**
     * With no replay, signals emitted while nobody collects are lost; the 128-slot buffer only
     * absorbs slow collectors.
     */
    private val _callSignals = MutableSharedFlow<Pair<String, CallSignal>>(
        extraBufferCapacity = 128,
    )
    val callSignals: SharedFlow<Pair<String, CallSignal>> = _callSignals

    /** Recent call signals: (timeMs, fromPeerId, signal). */
    private val recentCalls = ArrayDeque<Triple<Long, String, CallSignal>>()
    /** Call ids the user dismissed. */
    private val dismissedCalls = java.util.Collections.synchronizedSet(mutableSetOf<String>())
    /** Own devices whose sync hello was already answered with history, with the time. */
    private val answeredHello = ConcurrentHashMap<String, Long>()

    fun start() {
        if (settingsStore.value.deviceId.isBlank()) settingsStore.update { it.copy(deviceId = now().toString()) }
        account.nick = settingsStore.value.nick
        ensureSelfChat()
        account.nodes = settingsStore.value.nodes.filter { it.startsWith("wss://") }.take(3)
        // The ledger and callbacks are set before mesh.start() so early envelopes and acks are not
        // missed.
        mesh.ledger = ledger
        mesh.onEnvelope = {
            env -> onEnvelope(env)
        }
        mesh.onAck = { id, secret -> onAck(id, secret) }
        mesh.start()
        server.start()
        beacon.start()
        scope.launch { beacon.found.collect(DiscoveredCollector(this@Session)) }
        scope.launch { mesh.events.collect(MeshEventCollector(this@Session)) }
        scope.launch { nodeDialer() }
        // On each ledger height: nick registration, founder follow, duplicate tidy-up and subscription sync.
        scope.launch { ledger.heightFlow.collect(TickCollector(this@Session)) }
        // Every 5 s drop peers not seen for more than 20 s.
        scope.launch { while (isActive) {
            delay(5_000)
            // A peer last seen at 0 s is removed at the first check after 20 s, so it can linger
            // up to 25 s.
            val t = now(); discovered.entries.removeIf { t - it.value.second > 20_000 }
            refreshNearby()
        } }
        // Only a greater height is stored, so the saved height never goes backwards.
        scope.launch { ledger.heightFlow.collect { h -> if (h > settingsStore.value.ledgerHeight) settingsStore.update { it.copy(ledgerHeight = h) } } }
        scope.launch {
            contacts.state.map { it.size }.distinctUntilChanged().collect { askMissingProfiles() }
        }
        scope.launch { delay(20_000); askMissingProfiles() }
        scope.launch { AcceptedCountFlow(contacts.state).distinctUntilChanged().collect(SessionStartCollector(this@Session)) }
        // Re-submit our own pending transactions every 20 s.
        scope.launch { while (isActive) {
            delay(20_000)
            for (tx in ledger.ownPending()) mesh.submitTx(tx)
        } }
        scope.launch { while (isActive) { syncOut(SyncPacket(deviceId, "device", text = platformName), 12 * 3_600_000L); delay(6 * 3_600_000L) } }
        // historyAsked is set after sending, so hello goes out only on the first start.
        if (!settingsStore.value.historyAsked) { syncOut(SyncPacket(deviceId, "hello"), SYNC_TTL_MS); settingsStore.update { it.copy(historyAsked = true) } }
    }

    private suspend fun nodeDialer() {
        if (settingsStore.value.mode == NetMode.P2P) {
            settingsStore.update { it.copy(mode = NetMode.NORMAL) }
        }
        var tickN = 0
        while (scope.isActive) {
            val s = settingsStore.value
            val nodeLinks = mesh.peersFlow.value.filter { it.isNode }
                .distinctBy { it.peerId }
            // With more than two node links and every RTT known, keep the two
            // fastest, drop the rest and hold off redialing them for ten minutes.
            if (nodeLinks.size > 2 && nodeLinks.all { it.rttMs >= 0 }) {
                val drop = nodeLinks.sortedBy { it.rttMs }.drop(2).map { it.peerId }.toSet()
                mesh.disconnect { it.isNode && it.peerId in drop }
                (s.nodes + s.learnedNodes)
                    .filter { PeerAddress.parse(it)?.peerId in drop }
                    .forEach { backoff[it] = (now() + 600_000L) to 60_000L }
            }
            tickN++
            if (tickN % 20 == 1) mesh.pingNodes()
            if (tickN % 10 == 0 && nodeLinks.isNotEmpty()) {
                followFounder()
                syncSubs()
            }
            // The clock is only checked while no node link exists, after five ticks (about 15 s),
            // and at most every five minutes. A node link clears the reported skew.
            if (nodeLinks.isNotEmpty()) _clockSkew.value = 0L
            else if (tickN > 5 && now() - clockCheckedAt > 5 * 60_000L) scope.launch { checkClock() }
            if (nodeLinks.size < 2) {
                val already = mesh.linkedAddresses()
                val connected = nodeLinks.map { it.peerId }.toSet()
                val initiating = HashSet<String>()
                (s.nodes + s.learnedNodes).distinct().forEach { raw ->
                    val addr = PeerAddress.parse(raw) ?: return@forEach
                    if (addr.toString() in already) return@forEach
                    // Several raw addresses can share a peerId. Only the first one is dialed per
                    // tick, and peers already linked are skipped.
                    addr.peerId?.let { if (it in connected || !initiating.add(it)) return@forEach }
                    // Addresses with no backoff entry are due at once.
                    val (next, _) = backoff[raw] ?: (0L to 0L)
                    if (now() >= next) {
                        scope.launch {
                            val ok = dialOnce(addr, LinkKind.NODE)
                            val prev = backoff[raw]?.second ?: 0L
                            val cap = if (mesh.peersFlow.value.any { it.isNode }) 60_000L else 15_000L
                            // A failed dial doubles the previous delay within 2 s and the cap.
                            // With no node link the delays go 2, 4, 8, 15, 15 s; once one node
                            // link exists the cap is 60 s. Success resets the delay to 0.
                            val newDelay = if (ok) 0L else (prev * 2).coerceIn(2_000L, cap)
                            backoff[raw] = (now() + newDelay) to newDelay
                        }
                    }
                }
            }
            delay(3_000)
        }
    }

    // Estimates clock skew from the HTTP Date header of the first node that answers.
    private suspend fun checkClock() = withContext(Dispatchers.IO) {
        clockCheckedAt = now()
        val s = settingsStore.value
        var serverTime: Long? = null
        for (raw in (s.nodes + s.learnedNodes).distinct()) {
            val httpBase = when {
                // Only scheme and host:port are kept. The path and fragment are dropped before the
                // HEAD request.
                raw.startsWith("wss://") -> "https://" + raw.substringAfter("://").substringBefore('/').substringBefore('#')
                raw.startsWith("ws://") -> "http://" + raw.substringAfter("://").substringBefore('/').substringBefore('#')
                else -> continue
            }
            val dateHeader = runCatching {
                val c = java.net.URL("$httpBase/").openConnection() as java.net.HttpURLConnection
                c.requestMethod = "HEAD"
                c.connectTimeout = 8_000
                c.readTimeout = 8_000
                // Reading responseCode sends the request. Any failure yields null and the next
                // node is tried.
                try { c.responseCode; c.getHeaderField("Date") } finally { c.disconnect() }
            }.getOrNull() ?: continue
            serverTime = runCatching {
                java.time.ZonedDateTime.parse(dateHeader, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli()
            }.getOrElse { null }
            if (serverTime != null) break
        }
        val st = serverTime ?: return@withContext
        val skew = st - now()
        // Skew is server time minus local time, so positive means the local clock is behind.
        // Anything within four minutes is reported as zero.
        _clockSkew.value = if (kotlin.math.abs(skew) > 4 * 60_000L) skew else 0L
    }

    @Synchronized
    fun stop() {
        beacon.stop(); server.stop(); mesh.stop(); scope.cancel()
    }

    /** One dial attempt, single-flighted per address: if this address is already being dialed, skip
     *  (return false) instead of opening a parallel duplicate. */
    internal suspend fun dialOnce(addr: PeerAddress, kind: LinkKind): Boolean {
        val key = addr.toString()
        // `add` returns false when another call is already dialing this address, so we return
        // before the `try` and leave that caller's key in place. The `finally` frees the key even
        // if the dial throws, so later dials are not blocked.
        if (!dialing.add(key)) return false
        try {
            return mesh.dial(addr, kind)
        } finally {
            dialing.remove(key)
        }
    }

    /** Mesh peers + LAN discoveries, deduped by id (mesh entry wins). */
    internal fun refreshNearby() {
        val contactStates = contacts.state.value.associateBy { it.peerId }
        val fromMesh = mesh.peersFlow.value.filterNot { it.isNode }    // nodes aren't "nearby people"
        val out = LinkedHashMap<String, NearbyPeer>()
        for (p in fromMesh) {
            val c = contactStates[p.peerId]
            out[p.peerId] = NearbyPeer(p.peerId, p.nick, p.kind.name, true, p.card,
                isContact = c?.status == ContactStatus.ACCEPTED, lastSeen = now())
        }
        // Mesh peers are written first, so a LAN discovery with the same id is skipped. LAN
        // entries keep their discovery time as lastSeen instead of now().
        for ((id, pair) in discovered) {
            if (id !in out) out[id] = NearbyPeer(id, pair.first.nick, "LAN", false, null,
                isContact = contactStates[id]?.status == ContactStatus.ACCEPTED, lastSeen = pair.second)
        }
        _nearby.value = out.values.toList()
    }

    fun pingNodes() = mesh.pingNodes()

    // ---- Settings ----
    fun setNotifySound(on: Boolean) = settingsStore.update { it.copy(notifySound = on) }
    fun setNotifyVibrate(on: Boolean) = settingsStore.update { it.copy(notifyVibrate = on) }

    fun setWifiDirect(on: Boolean) {
        settingsStore.update { it.copy(wifiDirect = on) }
    }

    fun setBluetooth(on: Boolean) {
        settingsStore.update { it.copy(bluetooth = on) }
    }

    fun setChatBackdrop(id: String) = settingsStore.update { it.copy(chatBackdrop = id) }

    fun setLanguage(code: String) = settingsStore.update { it.copy(language = code) }
    fun setTheme(theme: ThemeMode) = settingsStore.update { it.copy(theme = theme) }
    fun setPalette(id: String) = settingsStore.update { it.copy(palette = id) }

    /** Adds a node by address string. Returns false if it can't be parsed. */
    fun addNode(raw: String): Boolean {
        val addr = PeerAddress.parse(raw) ?: return false
        // `distinct` makes re-adding the same node a no-op. The stored string is the parsed
        // address's `toString`, not the raw input.
        settingsStore.update { it.copy(nodes = (it.nodes + addr.toString()).distinct()) }
        // The wallet uses at most three wss nodes.
        account.nodes = settingsStore.value.nodes
            .filter { it.startsWith("wss://") }
            .take(3)
        return true
    }

    fun removeNode(raw: String) {
        // The settings entry is removed only on an exact string match. Live links are dropped by
        // the peer id parsed from `raw`.
        settingsStore.update { it.copy(nodes = it.nodes.filterNot { node -> node == raw }) }
        mesh.disconnect { PeerAddress.parse(raw)?.peerId == it.peerId }
    }

    /** The validators whose signatures this wallet trusts for anchors and name proofs: only the main
     *  node if it is among the configured nodes, otherwise the configured nodes plus the main node. */
    private fun trustedValidators(): Set<String> {
        val own = settingsStore.value.nodes
            .mapNotNull { PeerAddress.parse(it)?.peerId }
            .toSet()
        val main = "d29b5548eaab66aa77a2c7a4f4a609007ee7d5c5065ee56e9315f7a6f2eed5d7"
        // Configured nodes [A, main] give {main}. Configured nodes [A, B] give {A, B, main}.
        // Entries that fail to parse are dropped before this check.
        return if (own.contains(main)) setOf(main) else own + main
    }

    fun myCard(): ContactCard = account.card()

    // ---- Contact invites and deep links ----

    /** Text long-invite, good for pasting into a chat. */
    fun inviteCode(): String = Invite.encode(account.card())

    /** The short address by registered nick; null until the name is registered. */
    fun nickLink(): String? = registeredNick()?.let { "https://invite.example/@$it" }

    fun inviteLink(): String = nickLink() ?: fullInviteLink()

    /** The long own-issued form: the card inline, served from the first TLS node.
     *  Falls back to the text invite when no TLS node is configured. */
    fun fullInviteLink(): String {
        val nodes = settingsStore.value.nodes
        val tls = nodes.mapNotNull { PeerAddress.parse(it) }.firstOrNull { it.tls }
            ?: return inviteCode()
        // Front domain when present, else the tls host itself.
        val front = tls.front ?: tls.host
        val origin = "https://$front" + if (tls.port != 443) ":${tls.port}" else ""
        return Invite.webLink(account.card(), origin)
    }

    // ---- Key management ----
    /** Экспорт аккаунта. */
    fun exportAccount(): String = account.exportAccount()

    // ---- Ledger dashboard ----
    /** Our current balance from the ledger. */
    fun balance(): Long = ledger.balance(account.peerId)

    /** Our registered name, if any. */
    fun registeredNick(): String? = ledger.nickOf(account.peerId)

    /** Resolve @nickname to a card: the local ledger first, then the mesh. A mesh answer for a
     *  different name is rejected; returns null if nothing matches. */
    suspend fun findByNick(nick: String): ContactCard? {
        // For example, "  @Alice " becomes "alice", the form used for both ledger and mesh
        // lookups.
        val key = nick.trim().removePrefix("@").lowercase()
        ledger.lookup(key)?.let { return it.toCard() }
        // The key is already normalized, so a mesh answer counts only if its nick matches exactly.
        // Any other name falls through to null.
        mesh.lookupName(key)?.let { if (it.nick == key) return it.toCard() }
        return null
    }

    // ---- Contact protocol ----

    suspend fun accept(peerId: String): Contact = withContext(Dispatchers.Default) {
        // Throws IllegalArgumentException when no contact is stored for this peer.
        val c = requireNotNull(contacts.get(peerId)) { tr("Нет запроса") }
        val accepted = c.copy(status = ContactStatus.ACCEPTED)
        // The contact is saved as ACCEPTED before the accept message, contact sync and profile
        // share go out.
        contacts.upsert(accepted)
        send(accepted, "contact_accept", card = account.card())
        syncContacts(accepted)
        shareProfile(accepted)
        accepted
    }

    fun decline(peerId: String, block: Boolean = false) {
        val c = contacts.get(peerId) ?: return
        if (block) {
            // Blocking keeps the entry so the BLOCKED status persists, whereas declining removes
            // it entirely.
            contacts.upsert(c.copy(status = ContactStatus.BLOCKED))
        } else {
            contacts.remove(peerId)
        }
    }

    // ---- Destructive actions ----

    fun deleteChat(peerId: String) {
        messages.deleteChat(peerId)
        // Our own chat has no contact entry to remove.
        if (peerId != account.peerId) {
            contacts.remove(peerId)
        }
    }

    /** Chat clear: local delete + sync to own devices; forEveryone=true → also send a delete_chat packet to the peer. */
    suspend fun clearChat(peerId: String, forEveryone: Boolean) = withContext(Dispatchers.Default) {
        messages.deleteChat(peerId)
        syncOut(SyncPacket(deviceId, "clear", chat = peerId))
        val contact = contacts.get(peerId)
        // The local delete and device sync above always happen. The peer gets delete_chat only if
        // it is a known contact other than me.
        if (forEveryone && contact != null && peerId != account.peerId) {
            send(contact, "delete_chat", record = false)
        }
    }

    /** Delete message(s) in a chat; forEveryone=true also affects the peer's copy. */
    suspend fun deleteMessages(peerId: String, ids: List<String>, forEveryone: Boolean) = withContext(Dispatchers.Default) {
        deleteMessagesBody(ids, peerId, forEveryone)
    }

    /** Edit my own text message. Local edit + syncOut (all own devices) + edit packet to the chat/peer. */
    suspend fun editMessage(peerId: String, msgId: String, text: String) = withContext(Dispatchers.Default) {
        val msg = messages.get(peerId, msgId) ?: return@withContext
        val fixed = text.trim().take(8000)
        // The message lookup comes first, so an unknown id returns quietly, while an existing
        // message that is not my own text throws.
        require(msg.mine && msg.type == "text") { tr("Изменить можно только свой текст") }
        // An edit that is empty after trimming, or unchanged, is a no-op: nothing is stored or
        // sent.
        if (fixed.isEmpty() || fixed == msg.text) return@withContext
        messages.replace(msg.copy(text = fixed, edited = true))
        syncOut(SyncPacket(deviceId, "edit", chat = peerId, refs = listOf(msgId), text = fixed))
        // Group chats get a broadcast and stop here, so the contact path below never runs for
        // them.
        if (GroupState.isGroupChat(peerId)) {
            groups.get(GroupState.idOf(peerId))?.state?.let {
                groupBroadcast(it, "edit", fixed, listOf(msgId))
            }
            return@withContext
        }
        val c = contacts.get(peerId) ?: return@withContext
        // In the notepad (own peerId), the edit reaches my other devices only through syncOut.
        if (peerId != account.peerId) {
            send(c, "edit", fixed, refs = listOf(msgId), record = false)
        }
    }

    /** Forward a text, sticker or media message into another chat/group. */
    suspend fun forward(fromChat: String, msgId: String, toPeerId: String) =
        withContext(Dispatchers.Default) {
            val msg = messages.get(fromChat, msgId) ?: return@withContext
            // An existing fwd author is kept, so a chain of forwards still credits the first
            // author.
            val author = msg.fwd ?: if (msg.mine) account.nick else senderNick(fromChat, msg.from)
            if (GroupState.isGroupChat(toPeerId)) {
                when (msg.type) {
                    "sticker" -> sendToGroup(toPeerId, "sticker", msg.text, msg.media, fwd = author)
                    "text" -> sendToGroup(toPeerId, "text", msg.text, fwd = author)
                    // forward attachments by reference
                    "media" -> sendToGroup(toPeerId, "media", media = msg.media, fwd = author)
                    else -> return@withContext
                }
                return@withContext
            }
            val contact = contacts.get(toPeerId) ?: return@withContext
            when (msg.type) {
                "sticker" -> send(contact, "sticker", msg.text, msg.media, fwd = author)
                "text" -> send(contact, "text", msg.text, fwd = author)
                // forward attachments by reference
                "media" -> send(contact, "media", media = msg.media, fwd = author)
                else -> Unit
            }
        }

    /** Send text (trimmed; empty is not sent). We throttle only real peers — the notepad (self) is unlimited. */
    suspend fun sendText(peerId: String, text: String, reply: ReplyRef? = null) {
        if (GroupState.isGroupChat(peerId)) {
            val t = text.trim().take(8000); if (t.isEmpty()) return
            return sendToGroup(peerId, "text", t, reply = reply)
        }
        val contact = contacts.get(peerId) ?: return
        // The return inside ifEmpty exits sendText itself, so a blank text sends nothing.
        val t = text.trim().take(8000).ifEmpty { return }
        // Only direct chats with other peers are throttled. Group sends and the notepad skip
        // chatRate.
        if (peerId != account.peerId) chatRate.check(peerId)
        send(contact, "text", t, reply = reply)
    }

    /** Reply reference to a message: its id, author and a short preview. */
    fun replyRef(m: ChatMessage): ReplyRef {
        val label = when {
            // For a sticker whose code parses, the label is only the sticker word. Otherwise its
            // text is prefixed, and trim() drops the leading space when the text is null.
            m.type == "sticker" -> (if (StickerPack.parseCode(m.text) != null) "" else (m.text ?: "") + " ") + tr("Стикер")
            // Newlines are flattened so the preview stays on one line, capped at 140 chars.
            !m.text.isNullOrBlank() -> m.text.replace('\n', ' ').take(140)
            m.media?.kind == "image" -> tr("Фото")
            m.media?.kind == "gif" -> tr("Фото")
            m.media?.kind == "video" -> tr("Видео")
            m.media?.kind == "audio" -> tr("Голосовое сообщение")
            m.media != null -> m.media.label()
            else -> "…"
        }.trim()
        return ReplyRef(m.id, m.from, label)
    }

    /** Send a sticker code (trimmed; empty is not sent). */
    suspend fun sendSticker(peerId: String, sticker: String, reply: ReplyRef? = null) {
        // Sticker codes are capped at 40 chars before the emptiness check.
        val code = sticker.trim().take(40); if (code.isEmpty()) return
        if (GroupState.isGroupChat(peerId)) return sendToGroup(peerId, "sticker", code, reply = reply)
        val contact = contacts.get(peerId) ?: return
        if (peerId != account.peerId) chatRate.check(peerId)
        send(contact, "sticker", code, reply = reply)
    }

    /** Send a media file to a chat or group. */
    suspend fun sendMedia(
        peerId: String, name: String, mime: String, bytes: ByteArray,
        w: Int = 0, h: Int = 0, reply: ReplyRef? = null,
    ) = withContext(Dispatchers.Default) { sendMediaBody(peerId, bytes, mime, name, w, h, reply) }

    /** Send tokens to a contact: the transfer tx is added to the ledger, submitted to
     *  the mesh and announced to the peer with a "tokens" message carrying the tx id. */
    suspend fun sendTokens(peerId: String, amount: Long) = withContext(Dispatchers.Default) {
        // An unknown contact returns quietly, before the amount is checked.
        val c = contacts.get(peerId) ?: return@withContext
        if (amount <= 0) throw IllegalArgumentException(tr("Сумма должна быть больше нуля"))
        if (ledger.balance(account.peerId) < amount)
            throw IllegalArgumentException(tr("Недостаточно токенов"))

        val tx = Tx.create(
            account, "transfer", ledger.nextNonce(account.peerId),
            wireJson.encodeToString(
                TransferBody.serializer(),
                TransferBody(peerId, amount),
            ),
        )
        // The transfer goes into the own ledger before the mesh sees it, and the chat message
        // carries its tx id.
        ledger.addOwn(tx)
        mesh.submitTx(tx)
        send(c, "tokens", tx.id, amount = amount)
    }

    /** Mark a contact's incoming RECEIVED as SEEN and acknowledge the senders. */
    suspend fun markRead(peerId: String) {
        val seen = messages.all(peerId).filter { !it.mine && it.status == MessageStatus.RECEIVED }
        if (seen.isEmpty()) return
        messages.setStatus(peerId, seen.map { it.id }, MessageStatus.SEEN)
        // All found messages are marked SEEN locally, but only the last 200 ids go to other
        // devices and to the peer.
        syncOut(SyncPacket(device = deviceId, kind = "read", chat = peerId, refs = seen.map { it.id }.takeLast(200)))
        // Local status and device sync happen even for an unknown contact; only the receipt to the
        // peer needs the contact.
        val c = contacts.get(peerId) ?: return
        withContext(Dispatchers.Default) {
            send(c, "read", refs = seen.map { it.id }.takeLast(200))
        }
    }

    /** GIF search through the mesh node: NoNode when no node answers, NotConfigured
     *  when the node has no GIF search available. */
    suspend fun gifSearch(q: String): GifAnswer {
        val f = mesh.gifSearch(q) ?: return GifAnswer.NoNode
        return if (!f.available) GifAnswer.NotConfigured else GifAnswer.Items(f.items)
    }

    /** Full GIF fetched through the mesh node. */
    suspend fun gifBytes(url: String): ByteArray? = mesh.gifFetch(url)

    /** Cached bytes for the media's first chunk, or null. */
    fun cachedMedia(ref: MediaRef): ByteArray? {
        val cid = ref.chunks.firstOrNull() ?: return null
        return synchronized(mediaCache) { mediaCache[cid] }
    }

    /** Load the media bytes on the IO dispatcher; null when they can't be fetched. */
    suspend fun loadMedia(ref: MediaRef, onProgress: (Float) -> Unit = {}): ByteArray? =
        withContext(Dispatchers.IO) {
            try {
                // The chunks come from the cache or the mesh and are unwrapped with the media key.
                loadMediaBytes(this@Session, ref, onProgress)
            } catch (e: Exception) {
                // Any failure gives null, the same as unfetchable media.
                null
            }
        }

    // Send ////////////////////////////////////////////////////////////////////////////////////

    internal fun send(
        c: Contact, type: String, text: String? = null, media: MediaRef? = null,
        card: ContactCard? = null, refs: List<String> = emptyList(), amount: Long? = null,
        record: Boolean = type == "text" || type == "media" || type == "tokens" || type == "sticker",
        fwd: String? = null, reply: ReplyRef? = null,
    ) {
        // A 12-byte random id gives a 24-character hex message id, used as both the local message
        // id and the payload msgId. Only text, media, tokens and sticker messages are recorded by
        // default; others such as "read" are sent but not stored.
        val msgId = Crypto.randomBytes(12).toHex()
        // Messages to the account's own peer id are never sealed or put on the mesh; they are
        // stored as DELIVERED and synced to other devices.
        if (c.peerId == account.peerId) {
            if (!record) return
            val m = ChatMessage(msgId, c.peerId, account.peerId, true, now(), type, text, media, amount, MessageStatus.DELIVERED, fwd = fwd, reply = reply)
            messages.upsert(m)
            syncOut(SyncPacket(deviceId, "msg", msgs = listOf(m.toSync())))
            return
        }
        val payload = Payload(type = type, from = account.peerId, msgId = msgId, ts = now(), text = text, media = media, card = card, refs = refs, amount = amount, fwd = fwd, reply = reply)
        val sealed = Sealer.seal(account, c.peerId, unb64(c.encPub), payload)
        val env = sealed.envelope
        if (record) {
            // The envelope id, ack hash and first 240 characters of the ciphertext are kept with
            // the SENT message.
            val m = ChatMessage(msgId, c.peerId, account.peerId, true, payload.ts, type, text, media, amount, MessageStatus.SENT, env.id, env.ackHash, env.ct.take(240), fwd = fwd, reply = reply)
            messages.upsert(m)
            syncOut(SyncPacket(deviceId, "msg", msgs = listOf(m.toSync()), contacts = listOf(c.toSync())))
        }
        // The envelope is submitted whether or not the message was recorded.
        mesh.submitEnvelope(env)
    }

    /* ---------- входящее ---------- */
    private suspend fun onEnvelope(env: Envelope) {
        // Decryption runs off the caller's thread. Any failure inside open becomes null, so
        // envelopes that aren't ours or are corrupt are dropped without an error.
        val opened = withContext(Dispatchers.Default) {
            runCatching { Sealer.open(account, env) }.getOrNull()
        } ?: return  // не наше/битое — молча сбрасываем
        val p = opened.payload
        val sigPub = b64(opened.sigPub)
        // Envelopes from our own peerId are only accepted as sync, and only when signed with our
        // own signing key. They return before the ack, so they are never acknowledged.
        if (p.from == account.peerId) {
            // свои конверты с другого наших устройств — только sync
            if (sigPub == b64(account.sigPub) && p.type == "sync") onSync(p)
            return
        }
        // квитанция доставки, вне зависимости от дальнейшей судьбы
        mesh.broadcastAck(env.id, opened.ackSecret)
        val existing = contacts.get(p.from)
        when (p.type) {
            "contact_req" -> {
                val card = p.card ?: return
                // The card must verify and belong to the sender; otherwise a relayed card could
                // pose as another peer.
                if (!card.verify() || card.peerId != p.from) return
                if (existing?.status == ContactStatus.BLOCKED) return
                when (existing?.status) {
                    ContactStatus.ACCEPTED -> {
                        // повторное приглашение — отвечаем только при неизменном ключе подписи
                        if (existing.sigPub == card.sigPub)
                            // The new encPub is used only for this reply. The stored contact keeps
                            // its old key because the copy is not upserted.
                            send(existing.copy(encPub = card.encPub), "contact_accept", card = account.card())
                        return
                    }
                    ContactStatus.PENDING_OUT -> {
                        // встречные запросы: контакт принимается сразу
                        val c = existing.copy(
                            encPub = card.encPub, nick = card.nick, status = ContactStatus.ACCEPTED
                        )
                        contacts.upsert(c); syncContacts(c)
                        send(c, "contact_accept", card = account.card())
                        _notices.tryEmit(Notice.ContactAccepted(c.peerId, c.nick))
                        return
                    }
                    else -> {}
                }
                // Reached for unknown senders and any status other than ACCEPTED, PENDING_OUT or
                // BLOCKED. The record is rebuilt from the card with a fresh timestamp.
                val c = Contact(
                    card.peerId, verifiedNick(card.peerId, card.nick), card.sigPub, card.encPub,
                    ContactStatus.PENDING_IN, now(), card.nodes
                )
                contacts.upsert(c)
                syncContacts(c)
                _notices.tryEmit(Notice.ContactRequest(card.peerId, card.nick))
            }
            "contact_accept" -> {
                val card = p.card ?: return
                if (existing == null || existing.status == ContactStatus.BLOCKED) return
                if (!card.verify() || card.peerId != p.from) return
                // Read before the upsert below, which always sets ACCEPTED.
                val first = existing.status != ContactStatus.ACCEPTED
                val c = existing.copy(
                    encPub = card.encPub, nick = verifiedNick(card.peerId, card.nick),
                    status = ContactStatus.ACCEPTED, nodes = card.nodes
                )
                contacts.upsert(c)
                syncContacts(c)
                // первое подтверждение — и собственный профиль уходит навстречу
                if (first) shareProfile(c)
                if (first) _notices.tryEmit(Notice.ContactAccepted(card.peerId, card.nick))
            }
            "group" -> onGroupState(p, sigPub)
            "group_leave" -> onGroupLeave(p, sigPub)
            "key_change" -> onKeyChange(p, sigPub)
            else -> {
                // Group payloads leave before the accepted-contact and signing-key checks below.
                if (p.group != null) { onGroupMessage(p, sigPub, env); return }
                // остальное — только от принятого контакта с тем же подписывающим ключом
                if (existing == null || existing.status != ContactStatus.ACCEPTED) return
                if (existing.sigPub != sigPub) return
                when (p.type) {
                    "read" -> {
                        // Only our own messages in this chat can be marked read by the peer.
                        messages.setStatus(p.from, p.refs, MessageStatus.READ) {
                            it.mine
                        }
                        syncOut(SyncPacket(deviceId, "peer_read", chat = p.from, refs = p.refs))
                        return
                    }
                    "edit" -> {
                        // правка принимается только для чужого текстового сообщения
                        val id = p.refs.firstOrNull() ?: return
                        val m = messages.get(p.from, id) ?: return
                        if (m.mine || m.type != "text") return
                        // Edited text is capped at 8000 characters, the same value that is synced.
                        val text = (p.text ?: return).take(8000)
                        messages.replace(m.copy(text = text, edited = true))
                        syncOut(SyncPacket(deviceId, "edit", chat = p.from, refs = listOf(id), text = text))
                        return
                    }
                    "delete" -> {
                        // At most 500 ids per request. Only this truncated list is removed and
                        // synced.
                        val ids = p.refs.take(500)
                        messages.remove(p.from, ids)
                        syncOut(SyncPacket(deviceId, "delete", chat = p.from, refs = ids))
                        return
                    }
                    "delete_chat" -> {
                        messages.deleteChat(p.from)
                        syncOut(SyncPacket(deviceId, "clear", chat = p.from))
                        return
                    }
                    "profile" -> {
                        val prof = (p.text ?: return).let {
                            runCatching { wireJson.decodeFromString(Profile.serializer(), it) }.getOrNull()
                        }?.cleaned() ?: return
                        // устаревший профиль не затирает более новый
                        if ((existing.profile?.updatedAt ?: 0L) > prof.updatedAt) return
                        // заявленный ник принимается только после проверки [verifiedNick]
                        val nick = prof.nick.takeIf(KlichCore.NICK::matches)
                            ?.let { verifiedNick(p.from, it) } ?: existing.nick
                        val c = existing.copy(nick = nick, profile = prof)
                        contacts.upsert(c); syncContacts(c)
                        // фото профиля скачивается только до 5 МБ
                        prof.photo?.takeIf { it.size <= 5_242_880L }
                            ?.let { scope.launch { onEnvelopeLoadMedia(it) } }
                        return
                    }
                    "profile_req" -> { shareProfile(existing); return }
                    "call" -> {
                        val sig = (p.text?.let {
                            runCatching { wireJson.decodeFromString(CallSignal.serializer(), it) }.getOrNull()
                        } ?: return)
                        // свежесть: приглашение старше минуты отбрасывается
                        if (sig.kind == "offer" && now() - p.ts > 60_000) return
                        rememberCallSignal(p.from, sig)
                        _callSignals.tryEmit(p.from to sig)
                        return
                    }
                }
                // A message id that is already stored or was deleted is ignored, so redelivery
                // neither duplicates nor restores it.
                if (messages.get(p.from, p.msgId) != null || messages.isDeleted(p.from, p.msgId)) return
                // Unknown types end here without being stored or notified.
                if (p.type !in setOf("text", "media", "tokens", "sticker")) return
                // метке времени из будущего не верим: берётся не позже текущего момента
                val m = ChatMessage(
                    p.msgId, p.from, p.from, mine = false, ts = minOf(p.ts, now()),
                    type = p.type, text = p.text, media = p.media, amount = p.amount,
                    status = MessageStatus.RECEIVED, envelopeId = env.id, cipher = env.ct.take(240),
                    fwd = p.fwd, reply = p.reply
                )
                messages.upsert(m)
                syncOut(SyncPacket(deviceId, "msg", msgs = listOf(m.toSync()), contacts = listOf(existing.toSync())))
                val preview = when (p.type) {
                    "tokens" -> trf("💠 {0} токенов", p.amount ?: 0L)
                    "media" -> p.media?.let(MediaRef::label) ?: tr("вложение")
                    "sticker" -> p.text.orEmpty().let {
                        // Stickers whose text starts with "o2/" get the plain label without their
                        // text.
                        if (it.startsWith("o2/")) tr("Стикер") else trf("Стикер {0}", it)
                    }
                    else -> p.text.orEmpty()
                }
                _notices.tryEmit(Notice.NewMessage(p.from, nameOf(existing), preview))
                // авто-скачивание ограничено размером из настроек
                p.media?.let { ref ->
                    if (ref.size <= settingsStore.value.autoDownloadMb * 1024L * 1024)
                        scope.launch { onEnvelopeLoadMedia(ref) }
                }
            }
        }
    }

    /** ACK пришёл — помечаем исходящее доставленным. */
    private fun onAck(envelopeId: String, secret: ByteArray) {
        val m = messages.findByEnvelope(envelopeId) ?: return  // не наше или чужое
        // Incoming messages and messages without an ackHash cannot be acknowledged.
        if (!m.mine || m.ackHash == null) return
        // Only SENT or SENDING messages move to DELIVERED, so a repeated ACK for a message that is
        // already delivered writes nothing.
        if (m.status == MessageStatus.SENT || m.status == MessageStatus.SENDING) {
            // The secret must match the stored ackHash; an ACK with the wrong secret leaves the
            // status unchanged.
            if (Sealer.checkAck(m.ackHash, secret)) {
                messages.upsert(m.copy(status = MessageStatus.DELIVERED))
            }
        }
    }

    /** Свой профиль: из настроек, ник — из кошелька. */
    val profile: Profile get() = settingsStore.value.profile.copy(nick = account.nick)

    /**
     * Сохранить профиль: фото (новое или прежнее), правки, и разослать. [photo] ==
     * null — фото не трогаем, пустой массив — убираем. Новая версия уходит и в sync,
     * чтобы своё «Я» на другом устройстве не отставало.
     */
    suspend fun updateProfile(edit: Profile, photo: ByteArray?) = withContext(Dispatchers.Default) {
        val keep = settingsStore.value.profile
        // The three photo cases are: null keeps the previous ref, an empty array clears it, and
        // anything else is stored as a new avatar.
        val ref = when {
            photo == null -> keep.photo
            photo.isEmpty() -> null
            else -> storeAvatar(photo)
        }
        // The nick always comes from the wallet account, so any nick in the edit is overwritten.
        val fresh = edit.cleaned().copy(nick = account.nick, photo = ref, updatedAt = now(),
            friends = keep.friends)   // соцграф — отдельной командой, тут не трогаем
        // Settings must be updated before shareProfile runs, because shareProfile reads the
        // profile back from settingsStore; reversing the order would broadcast the old profile.
        settingsStore.update { it.copy(profile = fresh) }
        shareProfile()
        // Профиль уходит и на свои другие устройства — они обновят своё «Я».
        syncOut(SyncPacket(deviceId, "profile",
            text = wireJson
                .encodeToString(Profile.serializer(), fresh)))
    }

    /** Фото аватарки — чанками, как любой файл. Возвращает ref для Profile.photo. */
    internal fun storeAvatar(bytes: ByteArray): MediaRef {
        // The limit 5_242_880 is 5 × 1024 × 1024 bytes. Larger photos fail here, before any chunk
        // is stored.
        require(bytes.size <= 5_242_880) { tr("Фото больше 5 МБ") }
        val blob = Chunker.encrypt(bytes)
        // Chunks go into the local store before they are published, so the node can serve them
        // once friends ask.
        for ((id, data) in blob.chunks) chunks.put(id, data, Long.MAX_VALUE, account.peerId)
        // Аватарка лежит в блоб-сторе, но друзьям её ещё надо доставить — выставляем чанки в
        // mesh-обмен.
        mesh.publishChunks(blob.chunks)
        val ref = MediaRef(
            kind = "image", mime = "image/jpeg", name = "avatar.jpg", size = bytes.size.toLong(),
            key = b64(blob.key), chunks = blob.chunks.map { it.first })
        synchronized(mediaCache) { mediaCache.put(ref.chunks.first(), bytes); mediaCache.bytes += bytes.size }
        return ref
    }

    /** Разослать свой профиль принятым контактам (или одному). */
    private fun shareProfile(only: Contact? = null) {
        val json = wireJson
            .encodeToString(Profile.serializer(), profile)
        // A single named contact gets the profile whatever its status. Otherwise the profile goes
        // to ACCEPTED contacts only, and never to our own peerId.
        val targets = only?.let { listOf(it) }
            ?: contacts.state.value.filter {
                it.status == ContactStatus.ACCEPTED && it.peerId != account.peerId
            }
        for (c in targets) send(c, "profile", json, record = false)
    }

    /** Подписан ли на эту страницу. */
    fun isFollowing(peerId: String): Boolean = settingsStore.value.following.contains(peerId)

    /** Найти источники через узел сети. null — узел не дал выдачи. */
    suspend fun searchSources(platform: String, q: String): SourceSearch? {
        // Any reply that is not ImportFound, including no reply, gives null.
        val reply = mesh.nodeRequest(30_000) { Frame.ImportSearch(it, platform, q) } as? Frame.ImportFound
            ?: return null
        return SourceSearch(reply.items, reply.platforms)
    }

    // ── Источники ──

    /**
     * Выбрать источник через узел сети. При удаче подписываемся на страницу и запоминаем
     * выбор (хранятся последние 200).
     */
    suspend fun pickSource(platform: String, input: String): Page = withContext(Dispatchers.Default) {
        val r = mesh.nodeRequest(30_000) { Frame.ImportPick(it, platform, input) } as? Frame.ImportPicked
            ?: error(tr("Нет связи с узлом"))
        // The page is used only when the node reports ok and the page passes verify(). Otherwise
        // the call fails with the node's reason.
        val page = r.page?.takeIf { r.ok && it.verify() }
        if (page != null) {
            follow(page.id)
            // Any earlier entry for the same page is removed before the new one is appended, so a
            // re-picked source moves to the end. takeLast(200) then drops the oldest entries.
            settingsStore.update { st ->
                st.copy(pickedSources = (st.pickedSources.filter { it.pageId != page.id } +
                    PickedSource(platform, input.trim(), page.id, page.title)).takeLast(200))
            }
            return@withContext page
        }
        error(r.reason ?: tr("Не получилось"))
    }

    /** Отписаться от источника и убрать его из выбранных. */
    fun dropSource(pageId: String) {
        unfollow(pageId)
        settingsStore.update { st -> st.copy(pickedSources = st.pickedSources.filter { it.pageId != pageId }) }
    }

    /** Отметить, что про источники уже спрашивали. */
    fun markSourcesAsked() {
        settingsStore.update { it.copy(sourcesAsked = true) }
    }

    // ── Стикерпаки ──
    val myPacks: List<StickerPack> get() = settingsStore.state.value.stickerPacks

    /** Собрать свой пак из уже загруженных файлов (чанки ложатся в блоб-стор, как любое медиа). */
    suspend fun createPack(title: String, kind: PackKind, files: List<PackFile>): StickerPack? = withContext(Dispatchers.Default) {
        // Signed with StickerPack.create and published to the node; the node-accepted pack is kept.
        createPackFromFiles(title, files, kind)
    }

    /** Доложить стикеров в свой пак. */
    suspend fun addToPack(pack: StickerPack, files: List<PackFile>): StickerPack? = withContext(Dispatchers.Default) {
        // New items use the pack's own kind; the new version is re-signed and published.
        addToPackChecked(pack, files)
    }

    /** Байты — в blob-стор чанками, а в пак уезжает ссылка. */
    internal fun packItem(kind: PackKind, f: PackFile): PackItem {
        // checkFile returns a message only when the file breaks the rules for this kind. The error
        // names the file.
        PackRules.checkFile(kind, f.mime, f.bytes.size.toLong())?.let { error("${f.name}: $it") }
        val blob = Chunker.encrypt(f.bytes)
        for ((id, data) in blob.chunks) chunks.put(id, data, Long.MAX_VALUE, account.peerId)
        mesh.publishChunks(blob.chunks)   // друзья берут чанки с нас, пока мы онлайн
        // The stored name is cut to 80 characters.
        val ref = MediaRef(
            kind = StickerPack.kindOf(f.mime), mime = f.mime, name = f.name.take(80),
            size = f.bytes.size.toLong(), key = b64(blob.key),
            chunks = blob.chunks.map { it.first }, w = f.w, h = f.h)
        synchronized(mediaCache) {
            mediaCache.put(ref.chunks.first(), f.bytes); mediaCache.bytes += f.bytes.size
        }
        return PackItem(id = StickerPack.newId(), media = ref)
    }

    /** Опубликовать набор стикеров на узле; при успехе набор сохраняется у себя. */
    internal suspend fun publishPack(p: StickerPack): StickerPack {
        // A reply that is not a SocialAck, including no reply at all, is reported as no connection
        // to the node.
        val ack = mesh.nodeRequest { packPub(p, it) } as? Frame.SocialAck
            ?: error(tr("Нет связи с узлом"))
        if (!ack.ok) error(ack.reason ?: tr("Не получилось"))
        // This runs only after the node accepts the pack, so "my packs" never gets a pack the node
        // rejected.
        keepPack(p)
        return p
    }

    // Сохранить набор в «моих паках».
    private fun keepPack(p: StickerPack) = settingsStore.update { it.keepingPack(p) }

    /** Поставить чужой набор: проверить подпись, сохранить у себя и сообщить узлу. */
    fun installPack(p: StickerPack) {
        // A pack whose signature fails is dropped silently: nothing is saved or sent to the node.
        if (!p.verify()) return
        keepPack(p)
        mesh.nodeSend(Frame.PackInstall(p.id, true))
    }

    /** Убрать набор из «моих паков» и сообщить узлу. */
    fun removePack(id: String) {
        settingsStore.update { it.withoutPack(id) }
        mesh.nodeSend(Frame.PackInstall(id, false))
    }

    /** Переместить набор в начало списка (только локально). */
    fun movePackFirst(id: String) = settingsStore.update { packFirst(id, it) }

    /** Поиск наборов в каталоге узла; к каждому — число установок. */
    suspend fun findPacks(q: String, kind: PackKind): List<Pair<StickerPack, Int>> {
        val r = mesh.nodeRequest { packFindFrame(q, kind, it) } as? Frame.PacksFound
            ?: return emptyList()
        // A pack with no install count in the reply is shown with 0.
        return r.packs.filter { it.verify() }.map { it to (r.installs[it.id] ?: 0) }
    }

    /** Набор по id: с узла (с проверкой подписи), иначе из своих наборов. */
    suspend fun packById(id: String): StickerPack? {
        val r = mesh.nodeRequest { packGetFrame(id, it) } as? Frame.PacksFound
        val fromNode = r?.packs?.firstOrNull { it.id == id && it.verify() }
        if (fromNode != null) {
            // Более свежая версия своего набора — сохранить.
            val ownIsOlder = myPacks.any { it.id == id && it.ts < fromNode.ts }
            if (ownIsOlder) keepPack(fromNode)
            return fromNode
        }
        // Иначе — из своих наборов.
        return myPacks.firstOrNull { it.id == id }
    }

    /** Отправить стикер из набора в группу или контакту; код стикера собран из id набора
     * и id элемента. */
    suspend fun sendPackSticker(peerId: String, pack: StickerPack, item: PackItem, reply: ReplyRef?) {
        val code = StickerPack.code(pack.id, item.id)
        // Недавно использованный набор — наверх.
        movePackFirst(pack.id)
        // Group chats skip the contact lookup and the rate limit.
        if (GroupState.isGroupChat(peerId)) {
            sendToGroup(peerId, "sticker", code, item.media, reply = reply)
            return
        }
        // For an unknown contact nothing is sent, but the pack has already been moved to the top.
        val c = contacts.get(peerId) ?: return
        if (peerId != account.peerId) chatRate.check(peerId)  // лимит не для чата с самим собой
        send(c, "sticker", code, item.media, reply = reply)
    }

    // Подписка и отписка: локально, узлу и на свои устройства через синхронизацию.
    fun follow(peerId: String) {
        settingsStore.update { withFollowed(peerId, it) }
        sendSub(peerId, true)
        syncOut(SyncPacket(deviceId, "follow", refs = listOf(peerId), text = "1"))
    }

    fun unfollow(peerId: String) {
        settingsStore.update { withUnfollowed(peerId, it) }
        sendSub(peerId, false)
        syncOut(SyncPacket(deviceId, "follow", refs = listOf(peerId), text = "0"))
    }

    private fun onSyncedFollow(pk: SyncPacket) {
        // Ids shorter than 16 or longer than 64 characters are dropped, and at most 500 are kept.
        val ids = pk.refs.filter { it.length in 16..64 }.take(500)
        settingsStore.update { withSyncedFollow(pk, ids, it) }
    }

    /** Отправить узлу подписку (или отписку) на страницу — подписанный лайк с ключом
     *  `sub:<pageId>`. Ошибки глотаются: отметка уже сохранена локально. */
    private fun sendSub(pageId: String, on: Boolean) {
        scope.launch {
            runCatching {
                mesh.nodeRequest { Frame.LikePub(it, Like.create(account, "sub:$pageId", on)) }
            }
        }
    }

    /** Разовая сверка подписок с узлом: пока не сделана и среди пиров есть узел —
     *  отправить узлу все подписки. */
    internal fun syncSubs() {
        if (settingsStore.value.subsSynced2 || subsSyncing) return
        // With no node among the peers the done flag stays unset, so a later call tries again.
        if (mesh.peersFlow.value.none { it.isNode }) return
        subsSyncing = true
        // This is a snapshot of the subscriptions, so later changes are not part of this pass.
        val all = settingsStore.value.following
        // The block waits for each ack, marks the sync done only if all were ok and clears the
        // guard even on failure.
        scope.launch { syncSubsBody(all) }
    }

    /** Follows the founder's page automatically, once a node is reachable. */
    internal fun followFounder() {
        if (settingsStore.value.founderFollowed4) return
        if (founderLookup) return
        // Without a reachable node peer nothing is started and the flag stays clear.
        if (!mesh.peersFlow.value.any { it.isNode }) return
        founderLookup = true
        scope.launch {
            try {
                val page = findPage("founder")
                // Page id wins over the ledger entry. If neither is found the coroutine returns
                // without setting the flag, so a later call retries.
                val founder = page?.id ?: ledger.lookup("founder")?.peerId ?: return@launch
                // Checked again after the suspending lookups, in case another call already
                // finished meanwhile.
                if (settingsStore.value.founderFollowed4) return@launch
                // The user's own id, or a founder page the user owns, is never followed, but the
                // flag is still set below.
                if (founder != account.peerId && page?.owner != account.peerId) follow(founder)
                // Marked done only when the subscription really happened (or is not needed):
                // a miss leaves the flag clear and a later call tries again.
                settingsStore.update {
                    // All four flags are set together, though only founderFollowed4 is read here.
                    it.copy(
                        founderFollowed = true,
                        founderFollowed2 = true,
                        founderFollowed3 = true,
                        founderFollowed4 = true,
                    )
                }
            } finally {
                // Cleared on every exit, including an exception or early return, so the next call
                // is not blocked.
                founderLookup = false
            }
        }
    }

    /**
     * Публикует число друзей (принятые контакты кроме себя) в профиль и синхронизирует.
     */
    internal fun syncFriendsCount() {
        val friends = contacts.state.value.count { it.status == ContactStatus.ACCEPTED && it.peerId != account.peerId }
        val cur = settingsStore.value.profile
        // An unchanged count returns early, with no profile write, share or sync.
        if (cur.friends == friends) return
        val next = cur.copy(friends = friends, updatedAt = now())
        settingsStore.update { it.copy(profile = next) }
        shareProfile()
        syncOut(SyncPacket(deviceId, "profile", text = wireJson.encodeToString(Profile.serializer(), next)))
    }

    /**
     * Ник автора поста, заверенный через verifiedNick; пустой ник заменяется началом
     * адреса автора.
     */
    fun postNick(post: Post): String = verifiedNick(post.author, post.nick.ifBlank { post.author.take(6) })

    // ── посты

    suspend fun publish(text: String, files: List<Attachment> = emptyList(), replyTo: String? = null, page: String? = null): Post =
        withContext(Dispatchers.Default) { publish(text, replyTo, files, page) }

    suspend fun editPost(post: Post, text: String): Post = withContext(Dispatchers.Default) { editPostBody(text, post) }

    /** Включает или выключает комментарии на странице. */
    suspend fun setCommentsOff(pageId: String, off: Boolean) = withContext(Dispatchers.Default) { setCommentsOffBody(pageId, off) }

    internal fun kindOf(mime: String): String = when {
        // Must precede the generic "image/" case, or GIFs would be classed as "image".
        mime == "image/gif" -> "gif"
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> "file"
    }

    /**
     * Переслать пост (+ медиа) в чат — лично контакту или в группу. Ник исходного
     * автора передаётся с каждым сообщением.
     */
    suspend fun forwardPost(post: Post, toChat: String) = withContext(Dispatchers.Default) {
        val sign = postNick(post)
        val isGroup = GroupState.isGroupChat(toChat)
        // Group chats need no contact entry, so a null dst selects the group path. An unknown
        // personal chat throws before anything is sent.
        val dst = if (isGroup) null else (contacts.get(toChat) ?: error(tr("Чат не найден")))
        // Blank text is skipped. The text goes first, then each media ref as its own message.
        if (post.text.isNotBlank()) {
            if (dst == null) sendToGroup(toChat, "text", post.text, fwd = sign)
            else send(dst, "text", post.text, fwd = sign)
        }
        for (ref in post.allMedia) {
            if (dst == null) sendToGroup(toChat, "media", media = ref, fwd = sign)
            else send(dst, "media", media = ref, fwd = sign)
        }
    }

    suspend fun like(postId: String, on: Boolean) = withContext(Dispatchers.Default) {
        // A missing reply or any frame other than SocialAck counts as no connection.
        val ack = mesh.nodeRequest { nodeId -> Frame.LikePub(nodeId, Like.create(account, postId, on)) }
            as? Frame.SocialAck ?: error(tr("Нет связи с узлом"))
        if (!ack.ok) error(ack.reason ?: tr("Не получилось"))
    }

    // ── публичные страницы и группы

    suspend fun createPage(title: String, about: String, handle: String, photo: ByteArray): Page =
        withContext(Dispatchers.Default) { createPageBody(title, handle, about, photo) }

    /** Обновить публичную страницу. */
    suspend fun updatePage(page: Page, title: String, about: String, handle: String, photo: ByteArray?) = withContext(Dispatchers.Default) {
        updatePageBody(handle, photo, page, title, about)
    }

    /** Search for posts and pages via peers. */
    suspend fun search(q: String, before: Long = Long.MAX_VALUE): FeedPage? {
        // Null when there is no Posts reply; only posts and pages are verified, while comments and
        // likes pass through unchecked.
        val r = mesh.nodeRequest { reqId -> searchFrame(q, before, reqId) } as? Frame.Posts ?: return null
        return FeedPage(
            r.posts.filter { it.verify() },
            r.comments,
            likes = r.likes,
            liked = r.liked.toSet(),
            pages = r.pages.filter { it.verify() }.associateBy { it.id },
        )
    }

    /** People by prefix — straight out of the ledger. */
    fun findPeople(prefix: String, limit: Int = 12): List<NameRecord> = ledger.chain.nicksStarting(prefix, limit)

    /** Page by handle — from peers. */
    suspend fun findPage(handle: String): Page? {
        val r = mesh.nodeRequest { reqId -> findPageFrame(handle, reqId) } as? Frame.PagesResult
        // Unverified pages are skipped; null if none verifies.
        return r?.pages?.firstOrNull { it.verify() }
    }

    /** The pages of a person — from peers. */
    suspend fun pagesOf(owner: String): List<Page>? {
        val r = mesh.nodeRequest { reqId -> pagesOfFrame(owner, reqId) } as? Frame.PagesResult
        // Only pages that pass verify() and belong to the requested owner are kept; null means no
        // PagesResult came back.
        return r?.pages?.filter { it.verify() && it.owner == owner }
    }

    /**
     * Remove a publication: a signed order goes to the node.
     * An error is the node's reason.
     */
    suspend fun deletePost(id: String) = withContext(Dispatchers.Default) {
        // A missing reply or any frame other than SocialAck is reported as no connection.
        val ack = mesh.nodeRequest { reqId ->
            Frame.RemovePub(reqId, Removal.create(account, id))
        } as? Frame.SocialAck ?: error(tr("Нет связи с узлом"))
        if (!ack.ok) error(ack.reason ?: tr("Не удалось удалить"))
    }

    /** Complaint about a publication — it goes straight to the node. */
    suspend fun report(id: String, reason: String) {
        // Any non-null reply counts as delivered; its type and content are not checked.
        mesh.nodeRequest { reqId -> Frame.ReportPub(reqId, id, reason) } ?: error(tr("Нет связи с узлом"))
    }

    /** Home feed — from peers: the posts of those you follow and your own. */
    suspend fun feed(before: Long): FeedPage? {
        // Your own peerId is appended so your posts appear too; distinct() drops it if you already
        // follow yourself.
        val authors = (settingsStore.value.following + account.peerId).distinct()
        val r = mesh.nodeRequest { reqId ->
            feedFrame(authors, before, reqId)
        } as? Frame.Posts ?: return null
        return FeedPage(
            r.posts.filter { it.verify() },
            r.comments,
            likes = r.likes,
            liked = r.liked.toSet(),
            pages = r.pages.filter { it.verify() }.associateBy { it.id },
        )
    }

    /** Лента канала: [before] задаёт листание. null, если узел не ответил постами. */
    suspend fun channel(pageId: String, before: Long = Long.MAX_VALUE): FeedPage? {
        // Any reply that is not a Posts frame gives null rather than an empty page.
        val reply = mesh.nodeRequest { channelFrame(pageId, before, it) } as? Frame.Posts ?: return null
        // Unsigned or foreign posts are dropped, and meta is kept only if the page itself signed
        // it.
        return FeedPage(
            reply.posts.filter { it.verify() && it.pageId == pageId },
            reply.comments,
            reply.meta?.takeIf { it.verify() && it.author == pageId },
            reply.likes,
            reply.liked.toSet(),
            reply.pages.filter { it.verify() }.associateBy { it.id },
        )
    }

    /** Комментарии поста. null, если узел не ответил постами; «комментариев нет» — пустой список. */
    suspend fun comments(postId: String): List<Post>? {
        // Verified replies to other posts are dropped as well.
        val reply = mesh.nodeRequest { commentsFrame(postId, it) } as? Frame.Posts ?: return null
        return reply.posts.filter { it.verify() && it.replyTo == postId }
    }

    /** Слепок контактов, чатов, групп и настроек. */
    internal fun snapshot() = Snapshot(
        contacts.state.value,
        messages.chatIds().associateWith { messages.all(it) },
        groups.state.value,
        settingsStore.value,
        account.peerId,
    )

    /** Письма KeyChange каждому принятому контакту и участнику групп, отзыв остальных своих
     *  устройств и транзакции переноса ников на [newCard]. */
    internal fun prepareHandover(newCard: ContactCard, newSigPub: String, newEncPub: String): Handover {
        val kc = KeyChange.create(account, newCard)
        // The one signed KeyChange text is shared by every recipient's payload.
        val text = wireJson.encodeToString(KeyChange.serializer(), kc)
        // Accepted contacts come first, so on a duplicate peerId their encPub wins over a group
        // member's. The own peerId is dropped from both sources.
        val people = (contacts.state.value
            .filter { it.status == ContactStatus.ACCEPTED && it.peerId != account.peerId }
            .map { it.peerId to it.encPub } +
            groups.state.value.flatMap { e -> e.state.members.map { it.peerId to it.encPub } })
            .filter { it.first != account.peerId }
            .distinctBy { it.first }
        // Each envelope gets a fresh 12-byte random id, which becomes 24 hex characters.
        val envs = people.map { (peer, enc) ->
            val payload = Payload("key_change", account.peerId, Crypto.randomBytes(12).toHex(), now(), text)
            Sealer.seal(account, peer, unb64(enc), payload).envelope
        } + settingsStore.value.devices
            .filter { it.id != deviceId }
            .map { d ->
                val pk = wireJson.encodeToString(
                    SyncPacket.serializer(),
                    SyncPacket(deviceId, "revoke", refs = listOf(d.id)),
                )
                // Revokes are sealed to the account's own key, so every device except deviceId is
                // told to drop itself.
                Sealer.seal(
                    account,
                    account.peerId,
                    account.encPub,
                    Payload("sync", account.peerId, Crypto.randomBytes(12).toHex(), now(), pk),
                ).envelope
            }
        // Each move gets its own nonce, counting up from the ledger's next one in the order
        // nicks() returns them. For example, with next nonce 7 and three nicks, the transactions
        // use 7, 8 and 9.
        var nonce = ledger.nextNonce(account.peerId)
        val txs = nicks().map { nick ->
            Tx.create(
                account,
                "move",
                nonce++,
                wireJson.encodeToString(
                    MoveBody.serializer(),
                    MoveBody(nick, newCard.peerId, newSigPub, newEncPub),
                ),
            )
        }
        return Handover(envs, txs)
    }

    /** Конверты и транзакции, которые нужно переотправить после импорта снимка. */
    class Handover(val envelopes: List<Envelope>, val txs: List<Tx>)

    /**
     * Rows belonging to the old account id are rewritten to the current id and card keys. The
     * handover is sent only after the stores are filled.
     */
    internal fun importSnapshot(snap: Snapshot, handover: Handover) {
        val oldId = snap.oldPeerId
        val newId = account.peerId
        snap.contacts.forEach { c ->
            if (c.peerId == oldId) {
                val card = account.card()
                contacts.upsert(c.copy(peerId = newId, nick = account.nick, sigPub = card.sigPub, encPub = card.encPub))
            } else contacts.upsert(c)
        }
        snap.messages.forEach { (chat, ms) ->
            val newChat = if (chat == oldId) newId else chat
            ms.forEach { m -> messages.upsert(m.copy(chat = newChat, from = if (m.from == oldId) newId else m.from)) }
        }
        snap.groups.forEach { e ->
            val card = account.card()
            groups.upsert(e.copy(state = e.state.copy(members = e.state.members.map {
                if (it.peerId == oldId) it.copy(peerId = newId, sigPub = card.sigPub, encPub = card.encPub) else it
            })))
        }
        handover.envelopes.forEach { mesh.submitEnvelope(it) }
        // Own txs go into the local ledger before they are broadcast.
        handover.txs.forEach { ledger.addOwn(it); mesh.submitTx(it) }
    }

    /** Принять смену ключей — применить локально и разослать своим устройствам. */
    private fun onKeyChange(p: Payload, sigPub: String) {
        val json = p.text ?: return
        val body = runCatching { wireJson.decodeFromString(KeyChange.serializer(), json) }.getOrNull() ?: return
        // Only the peer itself may announce its key change; a change naming any other old id is
        // dropped.
        if (body.old != p.from) return
        val known = contacts[body.old]?.sigPub
            ?: groups.state.value.firstNotNullOfOrNull { it.state.member(body.old)?.sigPub }
            ?: return
        // The key on file must be the one that signed this payload and must also verify the change
        // body, so a bare signature from an unknown key is not enough.
        if (known != sigPub || !body.verify(known)) return
        applyKeyChange(body)
        val stored = wireJson.encodeToString(KeyChange.serializer(), body)
        // Kept in settings so that other devices and later calls to applyStoredKeyChanges can
        // replay it.
        settingsStore.update { st -> st.copy(keyChanges = st.keyChanges + stored) }
        syncOut(SyncPacket(deviceId, "keychange", text = stored))
        _notices.tryEmit(Notice.NewMessage(body.card.peerId, body.card.nick, tr("\u0441\u043c\u0435\u043d\u0438\u043b(\u0430) \u043a\u043b\u044e\u0447\u0438 \u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u0438\u044f \u2014 \u043f\u0435\u0440\u0435\u043f\u0438\u0441\u043a\u0430 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u0442\u0441\u044f")))
    }

    private fun applyKeyChange(body: KeyChange) {
        moveContact(body.old, body.card.peerId, body.card.sigPub, body.card.encPub, body.card.nick)
    }

    /** Перенести контакт [from]→[to] — с ключами, перепиской, группами и подпиской. */
    private fun moveContact(from: String, to: String, newSigPub: String, newEncPub: String, nick: String) {
        // Moving a peer onto itself or moving the own account is a no-op.
        if (from == to || from == account.peerId) return
        contacts[from]?.let { old ->
            messages.renameChat(from, to)
            contacts.remove(from)
            val cur = contacts[to]
            // ACCEPTED on either side wins; otherwise the status of the existing target, or of the
            // old contact, is kept.
            val status = if (old.status == ContactStatus.ACCEPTED || cur?.status == ContactStatus.ACCEPTED)
                ContactStatus.ACCEPTED else (cur ?: old).status
            // The newer profile by updatedAt survives, for example 200 over 150.
            val profile = listOfNotNull(cur?.profile, old.profile).maxByOrNull { it.updatedAt }
            contacts.upsert((cur ?: old).copy(
                peerId = to, nick = if (ledger.lookup(nick)?.peerId == from) nick else verifiedNick(to, nick),
                sigPub = newSigPub, encPub = newEncPub, status = status, profile = profile))
        }
        groups.state.value.filter { it.state.member(from) != null }.forEach { e ->
            groups.upsert(e.copy(state = e.state.copy(members = e.state.members.map {
                if (it.peerId == from) it.copy(peerId = to, sigPub = newSigPub, encPub = newEncPub) else it
            })))
        }
        // The subscription follows the peer to its new id.
        if (isFollowing(from)) { unfollow(from); follow(to) }
    }

    /** Починить накопившиеся дубли: переехавшие по [ledger] контакты и отмеченные слияния.
     *  Повторный вызов безвреден: уже перенесённого не остаётся. */
    @Synchronized internal fun tidyDuplicates() {
        // 1) переехавшие: ledger знает, куда переехал пир
        contacts.state.value.filter { it.peerId != account.peerId && !it.peerId.startsWith("g:") }
            .forEach { c -> val mv = ledger.movedTo(c.peerId) ?: return@forEach
                moveContact(c.peerId, mv.to, mv.toSigPub, mv.toEncPub, mv.nick) }
        // 2) слитые: повторить склейку отмеченных merge'ей (ничего, если уже слиты)
        settingsStore.value.merges.forEach { m -> m.split(">").takeIf { it.size == 2 }
            ?.let { (a, b) -> if (contacts[a] != null && contacts[b] != null) joinChats(a, b) } }
    }

    /** Куда слит [peerId] по отмеченным merge'ам, или null. */
    private fun mergedInto(peerId: String): String? = settingsStore.value.merges
        .firstNotNullOfOrNull { m -> m.split(">").takeIf { it.size == 2 && it[0] == peerId }?.get(1) }

    /**
     * Stored even when the old contact is not known yet; decoding first keeps unparseable text out
     * of keyChanges.
     */
    private fun onSyncedKeyChange(json: String) {
        val body = runCatching { wireJson.decodeFromString(KeyChange.serializer(), json) }.getOrNull() ?: return
        settingsStore.update { st -> st.copy(keyChanges = st.keyChanges + json) }
        applyStoredKeyChanges()   // если контакт с прежним ключом уже известен — ляжет сразу
    }

    /** Применить накопленные смены ключей, чей прежний пир уже есть в [contacts]. */
    private fun applyStoredKeyChanges() {
        settingsStore.value.keyChanges.forEach { json ->
            val body = runCatching { wireJson.decodeFromString(KeyChange.serializer(), json) }.getOrNull() ?: return@forEach
            val old = contacts[body.old] ?: return@forEach
            // Replaying is harmless: once moved, the old id is gone from contacts and the entry is
            // skipped.
            if (body.verify(old.sigPub)) applyKeyChange(body)
        }
    }

    /** Контакт, с которым можно слить [peerId]: ник [peerId] (без `~`) в ledger принадлежит
     *  другому пиру, и тот уже принят (ACCEPTED). */
    fun mergeCandidate(peerId: String): Contact? {
        val base = contacts[peerId] ?: return null
        if (ledger.isEmpty) return null   // пустой ledger — кандидата не вывести
        val nick = base.nick.removePrefix("~")
        val target = ledger.lookup(nick)?.peerId ?: return null
        // A nick that resolves back to the same peer gives no candidate.
        if (target == peerId) return null
        return contacts[target]?.takeIf { it.status == ContactStatus.ACCEPTED }
    }

    fun mergeInto(oldPeerId: String, newPeerId: String) {
        // Both contacts must exist, otherwise nothing is recorded or synced.
        if (contacts[oldPeerId] == null || contacts[newPeerId] == null) return
        joinChats(oldPeerId, newPeerId)
        val pair = "$oldPeerId>$newPeerId"   // отметка слияния: её повторяет tidyDuplicates,
        settingsStore.update { s -> s.copy(merges = s.merges + pair) }   // и её получают другие устройства
        syncOut(SyncPacket(deviceId, "merge", refs = listOf(oldPeerId, newPeerId)))
    }

    /** Перенести переписку [oldPeerId] в [newPeerId] и убрать старый контакт. */
    private fun joinChats(oldPeerId: String, newPeerId: String) {
        val old = contacts[oldPeerId] ?: return
        val cur = contacts[newPeerId] ?: return
        messages.renameChat(oldPeerId, newPeerId)
        contacts.remove(oldPeerId)
        // Status and keys of the target stay as they are; only a missing profile is taken from the
        // old contact.
        if (cur.profile == null && old.profile != null) contacts.upsert(cur.copy(profile = old.profile))
    }

    /** Совпадения контактов, ещё не оставленные/объединённые. */
    fun duplicates(): List<Pair<Contact, Contact>> {
        val kept = settingsStore.value.mergeKept
        return contacts.state.value
            .filter { it.peerId !in kept }
            .mapNotNull { c -> mergeCandidate(c.peerId)?.let { c to it } }
    }

    /** Разобрать совпадения разом: объединить все, либо «Оставить» все. */
    fun resolveDuplicates(merge: Boolean) {
        val dups = duplicates()
        // Keeping adds both ids of each pair to mergeKept, so neither side is offered again.
        if (merge) dups.forEach { (contact, twin) -> mergeInto(contact.peerId, twin.peerId) }
        else settingsStore.update { s ->
            dups.fold(s) { acc, (c, twin) ->
                acc.copy(mergeKept = acc.mergeKept + c.peerId + twin.peerId)
            }
        }
    }

    fun group(chatId: String): GroupState? = groups.get(GroupState.idOf(chatId))?.state
    /**
     * A missing group counts as not left.
     */
    fun groupLeft(chatId: String): Boolean = groups.get(GroupState.idOf(chatId))?.left == true

    /** Группа как Contact — чтобы её чат листался общим списком. */
    private fun groupContact(g: GroupState): Contact = Contact(
        g.chatId, g.title, "", "",
        ContactStatus.ACCEPTED,
        g.updatedAt,
        profile = Profile(firstName = g.title, photo = g.photo),
    )

    /**
     * The name falls back in order: own nick, then the contact's name, then the group member's
     * nick, then the first 6 characters of the peer id.
     */
    fun senderNick(chat: String, peerId: String): String =
        if (peerId == account.peerId) account.nick
        else contacts.get(peerId)?.let(::nameOf)
            ?: group(chat)?.member(peerId)?.nick
            ?: peerId.take(6)

    private fun rememberCallSignal(from: String, sig: CallSignal) {
        synchronized(recentCalls) {
            val t = now()
            recentCalls.addLast(Triple(t, from, sig))
            // Не больше 200 записей и не старше минуты.
            while (recentCalls.size > 200 || (recentCalls.isNotEmpty() && t - recentCalls.first().first > 60_000))
                recentCalls.removeFirst()
        }
    }

    /** Недавние входящие callSignal (не старше 45 с), кроме отклонённых. */
    fun recentCallSignals(): List<Pair<String, CallSignal>> = synchronized(recentCalls) {
        val t = now()
        // The 45 s window is shorter than the 60 s retention, so a signal received 50 s ago is
        // still stored but no longer returned. Dismissed call ids are excluded.
        recentCalls
            .filter { t - it.first < 45_000 && it.third.callId !in dismissedCalls }
            .map { it.second to it.third }
    }

    fun dismissCall(callId: String) {
        dismissedCalls.add(callId)
    }

    fun callHandledHere(callId: String) {
        // Dismissing locally before syncing makes this device stop offering the call right away.
        dismissCall(callId)
        syncOut(SyncPacket(device = deviceId, kind = "call_handled", refs = listOf(callId)), 120_000L)
    }

    fun sendCallSignal(peerId: String, s: CallSignal) {
        // Unknown or not yet accepted peers are dropped silently.
        val c = contacts.get(peerId) ?: return
        if (c.status != ContactStatus.ACCEPTED) return
        send(c, "call", wireJson.encodeToString(CallSignal.serializer(), s), record = false)
    }

    // WebRTC ICE: TURN-серверы от mesh, иначе публичный STUN.
    suspend fun iceServers(): List<IceServer> {
        val turn = mesh.turnServers()
        // Only stun:, turn: and turns: URLs are kept. If none remain, or mesh gave no servers, the
        // public STUN server is used.
        val urls = (turn?.urls ?: emptyList()).filter {
            it.startsWith("stun:") || it.startsWith("turn:") || it.startsWith("turns:")
        }
        if (urls.isEmpty()) return listOf(IceServer(urls = listOf("stun:stun.l.google.com:19302")))
        return listOf(IceServer(
            urls = urls, username = turn?.username ?: "", credential = turn?.credential ?: "",
        ))
    }

    /** Запись о звонке в чате. */
    fun logCall(peerId: String, text: String, mine: Boolean) {
        // A fresh random 12-byte id (24 hex chars) makes every log entry a new row rather than an
        // update.
        messages.upsert(
            ChatMessage(
                id = Crypto.randomBytes(12).toHex(), chat = peerId,
                from = if (mine) account.peerId else peerId, mine = mine,
                ts = now(), type = "call_log", text = text,
                status = if (mine) MessageStatus.DELIVERED else MessageStatus.READ,
            )
        )
    }

    /** Отображаемое имя: полное из профиля, иначе ник. */
    fun nameOf(c: Contact): String =
        c.profile?.fullName?.takeIf { it.isNotBlank() } ?: c.nick

    // Запросить профиль у принятых DM-контактов, чей профиль ещё не получен.
    private fun askMissingProfiles() {
        // This skips self, group chats (groups are listed as contacts too), non-accepted peers and
        // contacts that already have a profile.
        contacts.state.value
            .filter { it.status == ContactStatus.ACCEPTED && it.peerId != account.peerId
                && !GroupState.isGroupChat(it.peerId) && it.profile == null }
            .forEach { send(it, "profile_req", record = false) }
    }

    // ---------------- группы ----------------

    /** Создать группу с участниками memberIds. */
    suspend fun createGroup(title: String, memberIds: List<String>, onlyAdminsWrite: Boolean): GroupState =
        withContext(Dispatchers.Default) { createGroupState(title, memberIds, onlyAdminsWrite) }

    /** Применить изменение к группе: проверка прав → увеличить version → publishGroup. */
    suspend fun updateGroup(chatId: String, change: (GroupState) -> GroupState) {
        withContext(Dispatchers.Default) {
            val g = group(chatId) ?: throw IllegalStateException(tr("Группа не найдена"))
            if (groupLeft(chatId)) throw IllegalArgumentException(tr("Вы больше не в группе"))
            // The version, author and time from the change are always overwritten, so version 4
            // becomes 5 whatever the lambda returned.
            val next = change(g).copy(version = g.version + 1, updatedBy = account.peerId, updatedAt = now())
            // Rights are checked as the transition from the current state to the next, under this
            // account's peer id.
            if (!GroupRules.canApply(g, next, account.peerId))
                throw IllegalArgumentException(tr("Недостаточно прав"))
            // The change goes to the members before the change, so a member removed by it still
            // receives the update.
            publishGroup(next, g.members)
        }
    }

    suspend fun addToGroup(chatId: String, peerIds: List<String>) = updateGroup(chatId) { withAddedMembers(peerIds, it) }

    suspend fun removeFromGroup(chatId: String, peerId: String) = updateGroup(chatId) { withoutMember(peerId, it) }

    /** Сменить роль участника группы. */
    suspend fun setGroupRole(chatId: String, peerId: String, role: String) = updateGroup(chatId) { withMemberRole(peerId, role, it) }

    /** Выйти из группы. */
    suspend fun leaveGroup(chatId: String) {
        withContext(Dispatchers.Default) { leaveGroupAction(chatId) }
    }

    /** Удаляет группу: владелец расформировывает её для участников, остальные выходят; затем чат стирается здесь и на своих устройствах. */
    suspend fun deleteGroup(chatId: String) = withContext(Dispatchers.Default) {
        val g = group(chatId) ?: return@withContext
        if (!groupLeft(chatId)) {
            // Владелец, у которого есть другие участники, расформировывает группу для всех, остальные выходят.
            if (g.owner == account.peerId && g.members.size > 1) {
                // To disband, the owner publishes a higher version listing only itself, with the
                // old members as previous, so every former member receives it.
                val me = g.members.filter { it.peerId == account.peerId }
                publishGroup(g.copy(members = me, version = g.version + 1, updatedBy = account.peerId,
                    updatedAt = now()), g.members)
            } else leaveGroup(chatId)
        }
        // This comes after publishing, which had stored the new state, so the local entry is gone
        // either way.
        groups.remove(g.id)
        messages.deleteChat(chatId)
        syncOut(SyncPacket(deviceId, "clear", chat = chatId))
    }

    /** Публикует новое состояние группы (участникам) и дублирует его на свои устройства. */
    internal fun publishGroup(g: GroupState, previous: List<GroupMember>) {
        groups.upsert(GroupEntry(g))
        val text = wireJson.encodeToString(GroupState.serializer(), g)
        // Шлём и текущим, и прежним участникам, чтобы исключённые узнали о своём исключении.
        (g.members + previous).distinctBy { it.peerId }.filter { it.peerId != account.peerId }.forEach {
            sealTo(it.peerId, it.encPub, "group", text = text, group = g.id)
        }
        syncOut(SyncPacket(deviceId, "group", text = text))
    }

    internal fun groupBroadcast(g: GroupState, type: String, text: String? = null, refs: List<String> = emptyList()) {
        g.members.filter { it.peerId != account.peerId }.forEach {
            sealTo(it.peerId, it.encPub, type, text = text, refs = refs, group = g.id)
        }
    }

    internal fun sealTo(
        peerId: String, encPub: String, type: String, text: String? = null, media: MediaRef? = null,
        refs: List<String> = emptyList(), group: String? = null, msgId: String = toHex(Crypto.randomBytes(12)),
        fwd: String? = null, reply: ReplyRef? = null,
    ): Envelope {
        val p = Payload(type, account.peerId, msgId, now(), text = text, media = media, refs = refs,
            group = group, fwd = fwd, reply = reply)
        val env = Sealer.seal(account, peerId, encPub.unb64(), p).envelope
        mesh.submitEnvelope(env)
        return env
    }

    private fun onGroupState(p: Payload, sigPub: String) {
        val next = runCatching { wireJson.decodeFromString(GroupState.serializer(), p.text ?: return) }
            .getOrNull() ?: return
        val cur = groups.get(next.id)?.state
        val prev = cur ?: next                               // без локальной копии подпись сверяем с присланным составом
        // A group not seen before has no stored membership, so the sender's signing key is checked
        // against the membership it sent itself.
        prev.member(p.from)?.takeIf { it.sigPub == sigPub } ?: return
        // The state must name its sender as author, so a member cannot pass on an update signed by
        // someone else.
        if (next.updatedBy != p.from) return
        if (!GroupRules.canApply(cur, next, p.from)) return
        val iAmIn = next.member(account.peerId) != null
        if (cur == null && !iAmIn) return                    // чужая группа — не наша, игнорируем
        // If an update removes this account, the entry is kept but marked left, so onGroupMessage
        // ignores further traffic for it.
        groups.upsert(GroupEntry(next, left = !iAmIn))
        syncOut(SyncPacket(deviceId, "group", text = p.text))
        // Only a first sighting notifies, and that requires being a member.
        if (cur == null) _notices.tryEmit(Notice.NewMessage(next.chatId, next.title, tr("вас добавили в группу")))
    }

    /** Участник сообщил о выходе — убираем его из локального состава группы. */
    private fun onGroupLeave(p: Payload, sigPub: String) {
        val e = groups.get(p.group ?: return) ?: return
        val g = e.state
        g.member(p.from)?.takeIf { it.sigPub == sigPub } ?: return
        val next = g.copy(members = g.members.filter { it.peerId != p.from })
        groups.upsert(e.copy(state = next))
    }

    private fun onGroupMessage(p: Payload, sigPub: String, env: Envelope) {
        val e = groups.get(p.group ?: return) ?: return
        val g = e.state
        // The sender must still be listed with this signing key; checked before the left flag.
        val from = g.member(p.from)?.takeIf { it.sigPub == sigPub } ?: return
        if (e.left) return                                   // после выхода групповое молчит
        val chatId = g.chatId
        when (p.type) {
            "edit" -> {
                val targetId = p.refs.firstOrNull() ?: return
                val original = messages.get(chatId, targetId) ?: return
                // Only the author may edit, and only text messages; new text is cut to 8000
                // characters.
                if (original.from != p.from || original.type != "text") return
                messages.replace(original.copy(text = (p.text ?: return).take(8000), edited = true))
                return
            }
            "delete" -> {
                // At most 500 ids per request; members delete their own messages, admins any.
                val del = p.refs.take(500).filter { id ->
                    messages.get(chatId, id)?.from == p.from || g.isAdmin(p.from)
                }
                messages.remove(chatId, del)
                return
            }
            "text", "media", "sticker" -> Unit
            else -> return
        }
        // Write permission applies only to new content, not to edits or deletes.
        if (!g.canWrite(p.from)) return
        // A known or already deleted id is not stored again.
        if (messages.get(chatId, p.msgId) != null || messages.isDeleted(chatId, p.msgId)) return
        val msg = ChatMessage(
            id = p.msgId, chat = chatId, from = p.from, mine = false,
            ts = minOf(p.ts, now()), type = p.type, text = p.text, media = p.media,
            status = MessageStatus.RECEIVED, envelopeId = env.id, cipher = env.ct.take(240), fwd = p.fwd,
            reply = p.reply,
        )
        messages.upsert(msg)
        syncOut(SyncPacket(deviceId, "msg", msgs = listOf(msg.toSync())))
        _notices.tryEmit(Notice.NewMessage(chatId, g.title,
            "${from.nick}: ${p.text ?: "📎 вложение"}"))
        p.media?.let { ref ->
            if (ref.size <= settingsStore.value.autoDownloadMb * 1024L * 1024)
                scope.launch { loadMedia(ref) }
        }
    }

    /** Nick changes are only allowed while a node peer is connected. */
    private fun requireNode() {
        require(mesh.peersFlow.value.any { it.isNode }) {
            tr("Сменить ник можно только при связи с узлом")
        }
    }

    fun setPrimaryNick(nick: String) {
        requireNode()
        require(nick in nicks()) { tr("Этот ник ещё не закреплён за вами") }
        setPrimary(nick)
        refreshNickStatus()
        shareProfile()
    }

    fun releaseNick(nick: String) {
        requireNode()
        require(nick in nicks()) { tr("Этот ник не ваш") }
        // The last held nick can't be released.
        require(nicks().size > 1) { tr("Нельзя остаться без ника — сначала закрепите другой") }
        // Blocks a second release of the same nick while one is pending.
        require(ledger.ownPending().none { it.type == "release" && nickOf(it) == nick }) {
            trf("@{0} уже освобождается", nick)
        }
        // Releasing the primary nick: switch to another one we still hold.
        if (account.nick == nick) setPrimary(nicks().first { it != nick })
        val body = wireJson.encodeToString(RegisterBody.serializer(), RegisterBody(nick, b64(account.encPub)))
        val tx = Tx.create(account, "release", ledger.nextNonce(account.peerId), body)
        ledger.addOwn(tx)
        mesh.submitTx(tx)
        shareProfile()
    }

    fun nicks(): List<String> = ledger.nicksOf(account.peerId)

    fun cancelPendingNick(nick: String) {
        // Matching register txs are dropped; the second lambda rebuilds a kept tx with the same
        // type and body under nonce n.
        ledger.dropOwn(
            { tx: Tx -> tx.type == "register" && nickOf(tx) == nick },
            { tx: Tx, n: Long -> Tx.create(account, tx.type, n, tx.body) },
        )
        // All pending own txs are resubmitted so the mesh sees them as they now stand in the
        // ledger.
        ledger.ownPending().forEach { mesh.submitTx(it) }
        refreshNickStatus()
    }

    fun pendingNicks(): List<String> =
        ledger.ownPending().filter { it.type == "register" }.mapNotNull { nickOf(it) }

    /** Why [raw] can't be claimed, or null if it looks free. */
    suspend fun nickProblem(raw: String): String? {
        // Normalised as in claimNick: " @Alice " becomes "alice".
        val nick = raw.trim().removePrefix("@").lowercase(Locale.ROOT)
        if (!KlichCore.NICK.matches(nick)) return tr("Ник: 3–24 символа, латиница, цифры и _")
        if (nick in nicks() || nick in pendingNicks()) return tr("Этот ник уже ваш")
        if (takenBy(nick) != null) return trf("@{0} уже занят", nick)
        // A failed page lookup counts as no page, so the nick is reported free.
        return if (runCatching { findPage(nick) }.getOrNull() != null) {
            trf("@{0} занят страницей", nick)
        } else {
            null
        }
    }

    suspend fun claimNick(raw: String) {
        requireNode()
        val nick = raw.trim().removePrefix("@").lowercase(Locale.ROOT)
        require(KlichCore.NICK.matches(nick)) { tr("Ник: 3–24 символа, латиница, цифры и _") }
        require(nick !in nicks() && nick !in pendingNicks()) { tr("Этот ник уже ваш") }
        require(takenBy(nick) == null) { trf("@{0} уже занят", nick) }
        require(runCatching { findPage(nick) }.getOrNull() == null) {
            trf("@{0} занят страницей", nick)
        }
        // Held and pending nicks count together, so one held plus one pending register blocks a
        // third claim.
        require(nicks().size + pendingNicks().size < 2) {
            trf("Можно закрепить не больше {0} ников", 2)
        }
        // A new claim becomes primary when the current nick is blank or the status is TAKEN.
        if (_nickStatus.value == NickStatus.TAKEN || account.nick.isBlank()) setPrimary(nick)
        submitRegister(nick)
        refreshNickStatus()
    }

    /**
     * The own contact entry is updated only if it already exists.
     */
    private fun setPrimary(nick: String) {
        account.nick = nick
        settingsStore.update { it.copy(nick = nick) }
        contacts.get(account.peerId)?.let { contacts.upsert(it.copy(nick = nick)) }
    }

    /** The claimed nick if nobody else owns it on the ledger; otherwise the peer's own
     *  nick, or the claim marked with "~" as unverified. */
    private fun verifiedNick(peerId: String, claimed: String): String {
        val owner = ledger.lookup(claimed)?.peerId
        return if (owner != null && owner != peerId) {
            ledger.nickOf(peerId) ?: "~$claimed"
        } else {
            claimed
        }
    }

    /** Null while the ledger is still empty and nothing can be checked. */
    fun nickVerified(peerId: String, nick: String): Boolean? {
        if (ledger.isEmpty) return null
        // Strips the "~" that verifiedNick adds to unverified claims.
        val clean = nick.removePrefix("~")
        return ledger.lookup(clean)?.peerId == peerId
    }

    /**
     * With an empty ledger, ownership can't be checked and this returns false.
     */
    fun myNickOwnedByOther(): Boolean = !ledger.isEmpty && takenBy(account.nick) != null

    /** Owner of [nick] if it is someone other than us. */
    private fun takenBy(nick: String): String? =
        ledger.lookup(nick)?.peerId?.takeIf { it != account.peerId }

    /**
     * A body that fails to decode yields null, so that tx matches no nick filter.
     */
    private fun nickOf(tx: Tx): String? =
        runCatching { wireJson.decodeFromString(RegisterBody.serializer(), tx.body).nick }.getOrNull()

    private fun submitRegister(nick: String) {
        val body = wireJson.encodeToString(RegisterBody.serializer(), RegisterBody(nick, b64(account.encPub)))
        val tx = Tx.create(account, "register", ledger.nextNonce(account.peerId), body)
        ledger.addOwn(tx)
        mesh.submitTx(tx)
    }

    // ── ник ─────────────────────────────────────────────────────────────────────

    /**
     * Доводит регистрацию ника: чистит свои транзакции, которые уже никогда не станут валидными,
     * при захвате ника чужим аккаунтом переключается на свободный вариант и регистрирует текущий ник.
     */
    @Synchronized
    internal fun ensureRegistered() {
        // (1) мёртвые свои транзакции отбрасываются, остальные перенумеровываются
        val dead = ledger.ownNeverValid(account.peerId)
        // Taken before dropOwn, because re-created transactions get new ids. Any id not in this
        // set afterwards triggers a resubmit of all pending transactions.
        val before = ledger.ownPending().map { it.id }.toSet()
        // Nothing is dropped when dead is empty. Each re-created transaction is signed again with
        // the nonce n handed in.
        ledger.dropOwn({ dead.isNotEmpty() && it.from == account.peerId && it.id in dead },
                       { tx, n -> Tx.create(account, tx.type, n, tx.body) })
        // если появились новые транзакции — разослать все ожидающие заново
        if (ledger.ownPending().any { it.id !in before }) ledger.ownPending().forEach { mesh.submitTx(it) }
        // текущий ник занят, но есть свой зарегистрированный — он становится основным
        if (takenBy(account.nick) != null && nicks().isNotEmpty()) setPrimary(nicks().first())
        // (2) ник занят, своих ников нет — переименование в свободный вариант
        // A nick that an own pending move (a key change) hands to these keys is not renamed.
        if (ledger.height >= 0 && takenBy(account.nick) != null && nicks().isEmpty() &&
            ledger.ownPending().none { it.type == "move" }) {
            // Kept before setPrimary so the old name is still known for the drop filter and for
            // renamedFrom.
            val olderNick = account.nick
            freeNickLike(olderNick)?.let { free ->
                setPrimary(free)
                // The match uses the quoted nick, so dropping "bob" leaves a body with "bob_2"
                // alone.
                ledger.dropOwn(
                    { it.from == account.peerId && it.type == "register" && it.body.contains("\"$olderNick\"") },
                    { tx, n -> Tx.create(account, tx.type, n, tx.body) },
                )
                // The rename stays unacknowledged until acknowledgeRename clears renamedFrom.
                settingsStore.update { withRenamedFrom(olderNick, it) }
                shareProfile()
            }
        }
        // (3) свой ник ещё не зарегистрирован и не занят — регистрация
        val own = account.nick
        // Steps (2) and (3) are both skipped while ledger.height is negative.
        if (ledger.height >= 0 && own.isNotBlank() && own !in nicks() &&
            own !in pendingNicks() && takenBy(own) == null) submitRegister(own)
        refreshNickStatus()
    }

    /** Подбирает свободный ник вида «база_N»: сначала 2..9, затем 40 случайных от 10 до 999. */
    private fun freeNickLike(nick: String): String? {
        // Trailing underscores are trimmed so "ann_" yields "ann_2", not "ann__2". The suffix adds
        // at most four characters to the 20.
        val base = nick.take(20).trimEnd('_')
        val rnd = Random()
        // nextInt(990) gives 0..989, so suffixes run 10..999. Random picks can repeat. The result
        // is null if all 48 tries are taken or fail NICK.
        val tries = (2..9).map { "${base}_$it" } + List(40) { "${base}_${10 + rnd.nextInt(990)}" }
        return tries.firstOrNull { KlichCore.NICK.matches(it) && ledger.lookup(it) == null && it !in pendingNicks() }
    }

    fun acknowledgeRename() {
        settingsStore.update { withRenameAcknowledged(it) }
    }

    /**
     * Перед удалением аккаунта: при наличии связи с узлом освобождает все свои ники
     * и отзывает остальные свои устройства.
     */
    fun prepareDeletion() {
        // Releases are created only while some peer is a node. Revokes below go out either way.
        if (mesh.peersFlow.value.any { it.isNode }) nicks().forEach { nick ->
            val payload = wireJson.encodeToString(RegisterBody.serializer(), RegisterBody(nick, account.encPub.b64()))
            // Each release takes the next nonce, and is recorded locally before being submitted.
            val tx = Tx.create(account, "release", ledger.nextNonce(account.peerId), payload)
            ledger.addOwn(tx)
            mesh.submitTx(tx)
        }
        // Every other device gets its own revoke packet.
        settingsStore.value.devices.filter { it.id != deviceId }.forEach { d ->
            syncOut(SyncPacket(device = deviceId, kind = "revoke", refs = listOf(d.id)))
        }
    }

    private fun refreshNickStatus() {
        _nickStatus.value = when {
            account.nick in nicks() -> NickStatus.REGISTERED
            takenBy(account.nick) != null -> NickStatus.TAKEN
            else -> NickStatus.PENDING
        }
    }

    // ── Устройства ──────────────────────────────────────────────────────────────

    /** Идентификатор этого устройства. */
    fun getThisDeviceId(): String = deviceId

    /** Отзывает другое своё устройство: рассылает пакет «revoke» и убирает его из списка устройств. */
    fun revokeDevice(id: String) {
        // This device cannot be revoked from itself.
        require(id != deviceId) { tr("\u042d\u0442\u043e \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u2014 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u00ab\u0412\u044b\u0439\u0442\u0438\u00bb") }
        syncOut(SyncPacket(device = deviceId, kind = "revoke", refs = listOf(id)))
        settingsStore.update { it.copy(devices = it.devices.filterNot { d -> d.id == id }) }
    }

    // ── Контакты ────────────────────────────────────────────────────────────────

    /** Создаёт чат с самим собой, если его ещё нет. */
    private fun ensureSelfChat() {
        // An existing self contact is left untouched.
        if (contacts.get(account.peerId) != null) return
        val me = account.card()
        contacts.upsert(Contact(me.peerId, me.nick, me.sigPub, me.encPub, ContactStatus.ACCEPTED, now()))
    }

    /** Отправляет sync-пакет своим устройствам, запечатав его на собственный ключ. */
    internal fun syncOut(packet: SyncPacket, ttlMs: Long = 7 * 86_400_000L) {
        val body = wireJson.encodeToString(SyncPacket.serializer(), packet)
        val payload = Payload(type = "sync", from = account.peerId, msgId = Crypto.randomBytes(12).toHex(), ts = now(), text = body)
        // An IllegalArgumentException is swallowed only once the scope is inactive. Otherwise it
        // is rethrown.
        val envelope = try {
            // The default ttl is 7 × 86,400,000 = 604,800,000 ms, seven days.
            Sealer.seal(account, account.peerId, account.encPub, payload, ttlMs).envelope
        } catch (e: IllegalArgumentException) {
            // сессия уже остановлена — синхронизация не нужна
            if (!scope.isActive) return
            throw e
        }
        // A packet sealed while the session stops is dropped too, not written to carry after stop().
        synchronized(this) { if (scope.isActive) mesh.submitEnvelope(envelope) }
    }

    internal fun syncContacts(vararg c: Contact) {
        syncOut(SyncPacket(device = deviceId, kind = "contacts", contacts = c.map { it.toSync() }))
    }

    /** Applies a sync packet sent by another device of this account. */
    private fun onSync(p: Payload) {
        val text = p.text ?: return
        // A missing or undecodable packet body drops the whole packet without an error.
        val pk = runCatching { wireJson.decodeFromString(SyncPacket.serializer(), text) }.getOrNull() ?: return
        // Packets from this same device are echoes and are ignored. Otherwise the device would
        // re-apply its own changes.
        if (pk.device == deviceId) return
        pk.contacts.forEach { mergeContact(it) }
        when (pk.kind) {
            "msg", "history" -> pk.msgs.forEach { mergeMessage(it, pk.kind == "msg") }
            "read" -> pk.chat?.let { chat ->
                messages.setStatus(chat, pk.refs, MessageStatus.SEEN) { !it.mine }
            }
            "peer_read" -> pk.chat?.let { chat ->
                messages.setStatus(chat, pk.refs, MessageStatus.READ) { it.mine }
            }
            "keychange" -> pk.text?.let { onSyncedKeyChange(it) }
            "delete" -> pk.chat?.let { messages.remove(it, pk.refs) }
            // Keep the device list: newest first, at most 20 entries, each device listed once.
            "device" -> settingsStore.update { s ->
                val d = DeviceInfo(pk.device, pk.text?.take(24) ?: "", minOf(p.ts, now()))
                s.copy(devices = (s.devices.filter { it.id != d.id } + d).sortedWith(LastSeenComparator).take(20))
            }
            "follow" -> onSyncedFollow(pk)
            "call_handled" -> pk.refs.firstOrNull()?.let { id ->
                dismissCall(id)
                _callSignals.tryEmit(account.peerId to CallSignal(id, "handled"))
            }
            "revoke" -> if (pk.refs.firstOrNull() == deviceId) {
                // This is launched rather than called, so the revoke callback does not run inside
                // packet handling.
                scope.launch { onRevoked() }
            }
            "profile" -> {
                val prof = runCatching {
                    // This return leaves onSync itself when the text is null, so the contact
                    // follow-up steps at the end are skipped.
                    wireJson.decodeFromString(Profile.serializer(), pk.text ?: return)
                }.getOrNull() ?: return
                // Only a strictly newer profile wins, so equal timestamps keep the local one.
                if (prof.updatedAt > settingsStore.value.profile.updatedAt) {
                    settingsStore.update { it.copy(profile = prof) }
                }
            }
            "edit" -> {
                val chat = pk.chat ?: return
                // An edit for a message we do not hold is ignored.
                val m = pk.refs.firstOrNull()?.let { messages.get(chat, it) } ?: return
                pk.text?.let { messages.replace(m.copy(text = it, edited = true)) }
            }
            "clear" -> pk.chat?.let { messages.deleteChat(it) }
            "group" -> {
                val g = runCatching {
                    wireJson.decodeFromString(GroupState.serializer(), pk.text ?: return)
                }.getOrNull() ?: return
                val cur = groups.get(g.id)?.state
                // Ignore group states older than the one we hold.
                if (cur == null || g.version >= cur.version) {
                    groups.upsert(GroupEntry(g, g.member(account.peerId) == null))
                }
            }
            "hello" -> {
                var answer = false
                // Answer each device's hello once with our history.
                answeredHello.compute(pk.device) { _, prev ->
                    if (prev == null) {
                        answer = true
                        System.currentTimeMillis()
                    } else {
                        prev
                    }
                }
                if (answer) scope.launch { sendHistory() }
            }
            "merge" -> if (pk.refs.size == 2) {
                val pair = pk.refs[0] + ">" + pk.refs[1]
                settingsStore.update { s -> s.copy(merges = s.merges + pair) }
            }
        }
        // These run after every contact and message merge so they see the final state.
        if (pk.contacts.isNotEmpty()) applyStoredKeyChanges()
        if (pk.contacts.isNotEmpty() || pk.kind == "merge" || pk.kind == "history") tidyDuplicates()
    }

    private fun mergeContact(sc: SyncContact) {
        // Skip an unknown contact that was merged into or moved to one we already have.
        if (contacts.get(sc.peerId) == null &&
            listOfNotNull(mergedInto(sc.peerId), ledger.movedTo(sc.peerId)?.to).any { contacts.get(it) != null }
        ) return
        // An unknown status name drops the contact entirely.
        val status = runCatching { ContactStatus.valueOf(sc.status) }.getOrNull() ?: return
        val known = contacts.get(sc.peerId)
        val m = when {
            known == null -> Contact(sc.peerId, sc.nick, sc.sigPub, sc.encPub, status, sc.addedAt, sc.nodes)
            // An accepted contact is never downgraded by sync except to BLOCKED. Its sigPub is
            // never overwritten.
            known.status == ContactStatus.ACCEPTED && status != ContactStatus.BLOCKED ->
                known.copy(nick = sc.nick, encPub = sc.encPub)
            else -> known.copy(nick = sc.nick, encPub = sc.encPub, status = status)
        }
        val merged = m.let {
            val prof = sc.profile
            if (prof != null && prof.updatedAt > (it.profile?.updatedAt ?: 0L)) it.copy(profile = prof) else it
        }
        // The write is skipped when nothing changed.
        if (merged != known) contacts.upsert(merged)
    }

    private fun mergeMessage(sm: SyncMsg, notify: Boolean) {
        // An unknown status falls back to SENT.
        val status = runCatching { MessageStatus.valueOf(sm.status) }.getOrDefault(MessageStatus.SENT)
        val target = mergedInto(sm.chat) ?: ledger.movedTo(sm.chat)?.to
        // Redirect messages of a merged or moved chat to the contact it became.
        if (target != null && contacts.get(sm.chat) == null && contacts.get(target) != null) {
            // The sender is rewritten only when it was the old chat id itself.
            mergeMessage(sm.copy(chat = target, from = if (sm.from == sm.chat) target else sm.from), notify)
            return
        }
        // Locally deleted messages are not revived by history.
        if (messages.isDeleted(sm.chat, sm.id)) return
        val known = messages.get(sm.chat, sm.id)
        if (known != null) {
            // Status only moves forward by rank and is never lowered.
            if (rank(status) > rank(known.status)) messages.upsert(known.copy(status = status))
            return
        }
        messages.upsert(
            ChatMessage(
                sm.id, sm.chat, sm.from ?: if (sm.mine) account.peerId else sm.chat, sm.mine, sm.ts, sm.type,
                sm.text, sm.media, sm.amount, status, sm.envelopeId, sm.ackHash,
                edited = sm.edited, fwd = sm.fwd, reply = sm.reply,
            ),
        )
        // Notices fire only for live "msg" packets, not history, and only for received messages of
        // a known contact.
        if (notify && !sm.mine && status == MessageStatus.RECEIVED) {
            val who = contacts.get(sm.chat) ?: return
            _notices.tryEmit(
                Notice.NewMessage(
                    sm.chat,
                    nameOf(who),
                    sm.text ?: sm.media?.label() ?: tr("\u0432\u043b\u043e\u0436\u0435\u043d\u0438\u0435"),
                ),
            )
        }
    }

    private fun sendHistory() {
        settingsStore.value.keyChanges.forEach {
            syncOut(SyncPacket(deviceId, "keychange", text = it), SYNC_TTL_MS)
        }
        // Слияния: берутся только пары вида «a>b».
        settingsStore.value.merges.forEach { pair ->
            val parts = pair.split('>')
            // Entries such as "a>b>c" or entries with no '>' split into other counts and are
            // skipped.
            if (parts.size == 2)
                syncOut(SyncPacket(deviceId, "merge", refs = parts), SYNC_TTL_MS)
        }
        // Подписки: не больше 500 за пакет.
        val following = settingsStore.value.following
        // Follows past the first 500 are not sent.
        if (following.isNotEmpty())
            syncOut(SyncPacket(deviceId, "follow", text = "all",
                refs = following.take(500)), SYNC_TTL_MS)
        val all = contacts.state.value.map { it.toSync() }
        groups.state.value.forEach { g ->
            syncOut(SyncPacket(deviceId, "group",
                text = wireJson.encodeToString(GroupState.serializer(), g.state)), SYNC_TTL_MS)
        }
        // История: по 300 последних сообщений каждого чата; пачка сбрасывается
        // до того, как её JSON превысит SYNC_BUDGET.
        val batch = ArrayList<SyncMsg>()
        // These are mutable holders that sendHistoryFlush receives, so it can change the running
        // size and the first flag that the loop reads next.
        val size = Ref.IntRef()
        val first = Ref.BooleanRef()
        first.element = true
        // takeLast(300) returns the whole chat when it has fewer than 300 messages.
        for (chatId in messages.chatIds()) for (m in messages.all(chatId).takeLast(300)) {
            val sm = m.toSync()
            // Counts JSON characters, not UTF-8 bytes.
            val len = wireJson.encodeToString(SyncMsg.serializer(), sm).length
            // Flushes the pending batch before adding a message that would push its JSON past
            // SYNC_BUDGET, so each batch stays under it.
            if (size.element + len > SYNC_BUDGET) sendHistoryFlush(batch, first, all, size)
            batch += sm; size.element += len
        }
        // Sends whatever the loop left in the batch after the last flush.
        sendHistoryFlush(batch, first, all, size)
    }

    /** Sends the collected batch; the first packet also carries the contacts, even when empty. */
    private fun sendHistoryFlush(batch: ArrayList<SyncMsg>, first: Ref.BooleanRef, all: List<SyncContact>, size: Ref.IntRef) {
        // The first call always sends, so the contact list goes out even when there are no
        // messages.
        if (batch.isEmpty() && !first.element) return
        val packet = SyncPacket(deviceId, "history", batch.toList(), if (first.element) all else emptyList())
        syncOut(packet, SYNC_TTL_MS)
        first.element = false
        batch.clear()
        size.element = 0
    }

    /**
     * Equal ranks count as the same progress, for example SENT and RECEIVED are both 1. A higher
     * rank means further along, so DELIVERED (2) is ahead of SENT (1).
     */
    private fun rank(s: MessageStatus) = when (s) {
        MessageStatus.FAILED, MessageStatus.SENDING -> 0
        MessageStatus.SENT, MessageStatus.RECEIVED -> 1
        MessageStatus.DELIVERED, MessageStatus.SEEN -> 2
        MessageStatus.READ -> 3
    }

    internal fun ChatMessage.toSync() = SyncMsg(
        id, chat, mine, ts, type,
        text, media, amount, status.name,
        envelopeId, ackHash, edited, fwd,
        from, reply)

    private fun Contact.toSync() = SyncContact(
        peerId, nick, sigPub, encPub,
        status.name, addedAt, nodes, profile)

    private fun Settings.raised(): Settings = copy(mode = NetMode.NORMAL)

    // Узел из списка медленных.
    private fun PeerInfo.isSlowNode(slow: Set<String>): Boolean = isNode && slow.contains(peerId)

    private fun Settings.soundOn(b: Boolean): Settings = copy(notifySound = b)

    private fun Settings.vibrateOn(b: Boolean): Settings = copy(notifyVibrate = b)

    private fun Settings.wifi(b: Boolean): Settings = copy(wifiDirect = b)

    private fun Settings.bluetooth(b: Boolean): Settings = copy(bluetooth = b)

    private fun Settings.backdrop(slug: String): Settings = copy(chatBackdrop = slug)

    private fun Settings.lang(tag: String): Settings = copy(language = tag)

    private fun Settings.withTheme(t: ThemeMode): Settings = copy(theme = t)

    private fun Settings.withPalette(id: String): Settings = copy(palette = id)

    /**
     * distinct() keeps the first occurrence, so re-adding a known address leaves the list and its
     * order unchanged.
     */
    private fun Settings.withNode(a: PeerAddress): Settings =
        copy(nodes = (nodes + a.toString()).distinct())

    /**
     * Drops the address from both the configured nodes and the learned nodes.
     */
    private fun Settings.withoutNode(addr: String): Settings =
        copy(nodes = nodes - addr, learnedNodes = learnedNodes - addr)

    private fun PeerInfo.isAt(addr: String): Boolean = address == addr

    // Прогресс загрузки медиа не показывается.
    private fun ignoreProgress(progress: Float) = Unit

    private fun ChatMessage.isMine(): Boolean = mine

    /**
     * Frame.ImportSearch takes the id first, unlike this function's parameters.
     */
    private fun importSearch(platform: String, q: String, id: String): Frame =
        Frame.ImportSearch(id, platform, q)

    private fun Settings.withoutSource(pageId: String): Settings =
        copy(pickedSources = pickedSources.filter { it.pageId != pageId })

    private fun Settings.sourcesAskedOn(): Settings = copy(sourcesAsked = true)

    private fun packPub(p: StickerPack, id: String): Frame = Frame.PackPub(id, p)

    // Новый набор встаёт первым, уже известный заменяется на месте.
    private fun Settings.keepingPack(p: StickerPack): Settings {
        val at = stickerPacks.indexOfFirst { it.id == p.id }
        return copy(stickerPacks =
            if (at < 0) listOf(p) + stickerPacks
            else stickerPacks.toMutableList().also { it[at] = p })
    }

    private fun Settings.withoutPack(id: String): Settings =
        copy(stickerPacks = stickerPacks.filter { it.id != id })

    /** Moves the pack with [id] to the front of the sticker pack list; unchanged if it is absent. */
    private fun packFirst(id: String, st: Settings): Settings {
        val pack: StickerPack = st.stickerPacks.firstOrNull { it.id == id } ?: return st
        // The other packs keep their order, and any further packs with the same id collapse into
        // this one; for example, [a, b, c] with id c gives [c, a, b].
        return st.copy(stickerPacks = listOf(pack) + st.stickerPacks.filter { it.id != id })
    }

    /**
     * A null kind is sent as an empty string.
     */
    private fun packFindFrame(q: String, kind: PackKind?, reqId: String): Frame =
        Frame.PackFind(reqId, q.trim(), kind?.name ?: "")

    private fun packGetFrame(id: String, reqId: String): Frame =
        Frame.PackGet(reqId, listOf(id))

    /**
     * distinct keeps the first occurrence, so a peer already followed keeps its position.
     */
    private fun withFollowed(peerId: String, s: Settings): Settings =
        s.copy(following = (s.following + peerId).distinct())

    private fun withUnfollowed(peerId: String, s: Settings): Settings =
        s.copy(following = s.following - peerId)

    /** A synced follow packet with text "0" removes [ids]; any other text adds them. */
    private fun withSyncedFollow(pk: SyncPacket, ids: List<String>, s: Settings): Settings =
        if (pk.text == "0") s.copy(following = s.following - ids.toSet())
        else s.copy(following = (s.following + ids).distinct())

    private fun withProfile(next: Profile, s: Settings): Settings =
        s.copy(profile = next)

    private fun searchFrame(q: String, before: Long, reqId: String): Frame =
        Frame.SearchQuery(reqId, q, account.peerId, before)

    /**
     * The owner is left empty and the lookup goes by the cleaned handle.
     */
    private fun findPageFrame(handle: String, reqId: String): Frame =
        Frame.PagesQuery(reqId, "", Page.cleanHandle(handle))

    private fun pagesOfFrame(owner: String, reqId: String): Frame =
        Frame.PagesQuery(reqId, owner)

    private fun reportFrame(id: String, reason: String, reqId: String): Frame =
        Frame.ReportPub(reqId, id, reason)

    private fun feedFrame(authors: List<String>, before: Long, reqId: String): Frame =
        Frame.FeedQuery(reqId, authors, before, 30, account.peerId)

    private fun channelFrame(pageId: String, before: Long, reqId: String): Frame =
        Frame.ChannelQuery(reqId, pageId, before, 30, account.peerId)

    private fun commentsFrame(postId: String, reqId: String): Frame =
        Frame.CommentsQuery(reqId, postId)

    /** Moves [json] to the end of the key-change log, keeping the last 100 entries. */
    private fun withKeyChange(json: String, s: Settings): Settings =
        s.copy(keyChanges = (s.keyChanges.filter { it != json } + json).takeLast(100))

    /**
     * Unlike withKeyChange, an entry already present keeps its place and the same Settings is
     * returned; the oldest entries fall off past 100.
     */
    private fun withSyncedKeyChange(json: String, s: Settings): Settings =
        if (s.keyChanges.contains(json)) s
        else s.copy(keyChanges = (s.keyChanges + json).takeLast(100))

    /**
     * A pair already recorded returns the same Settings; past 300 the oldest pairs are dropped.
     */
    private fun withMerge(pair: String, s: Settings): Settings =
        if (s.merges.contains(pair)) s
        else s.copy(merges = (s.merges + pair).takeLast(300))

    /** Remembers the kept contact of each duplicate pair, keeping the last 300 distinct ids. */
    private fun withMergeKept(list: List<Pair<Contact, *>>, s: Settings): Settings =
        s.copy(mergeKept = (s.mergeKept + list.map { it.first.peerId }).distinct().takeLast(300))

    /** Adds the known contacts among [peerIds] that are not yet members of [g]. */
    private fun withAddedMembers(peerIds: List<String>, g: GroupState): GroupState {
        // Ids with no stored contact are skipped, and existing members are never replaced or
        // updated.
        val add = peerIds
            .filter { g.member(it) == null }
            .mapNotNull { contacts.get(it) }
            .map { GroupMember(it.peerId, it.nick, it.sigPub, it.encPub) }
        return g.copy(members = g.members + add)
    }

    private fun withoutMember(peerId: String, g: GroupState): GroupState =
        g.copy(members = g.members.filter { it.peerId != peerId })

    private fun withMemberRole(peerId: String, role: String, g: GroupState): GroupState =
        g.copy(members = g.members.map { if (it.peerId == peerId) it.copy(role = role) else it })

    /** True for a "register" transaction that claims [nick]. */
    private fun registersNick(nick: String?, tx: Tx): Boolean =
        tx.type == "register" && nickOf(tx) == nick

    /** Re-creates [tx] signed by our account with sequence number [n]. */
    private fun resigned(tx: Tx, n: Long): Tx =
        Tx.create(account, tx.type, n, tx.body)

    private fun withPrimaryNick(nick: String, s: Settings): Settings =
        s.copy(nick = nick)

    /** True for a dead transaction or a registration of a nick that is already taken. */
    private fun isStaleRegistration(dead: Set<String>, tx: Tx): Boolean {
        if (dead.contains(tx.id)) return true
        // A registration whose nick cannot be read is not stale, because the let yields null; a
        // dead id counts as stale whatever its type.
        return tx.type == "register" && nickOf(tx)?.let { takenBy(it) } != null
    }

    private fun withRenamedFrom(old: String, s: Settings): Settings =
        s.copy(renamedFrom = old)

    /**
     * An empty string clears the rename marker set by withRenamedFrom.
     */
    private fun withRenameAcknowledged(s: Settings): Settings =
        s.copy(renamedFrom = "")

    class PackFile(val name: String, val mime: String, val bytes: ByteArray, val w: Int = 0, val h: Int = 0)

    class Snapshot(
        val contacts: List<Contact>,
        val messages: Map<String, List<ChatMessage>>,
        val groups: List<GroupEntry>,
        private val settings: Settings,
        val oldPeerId: String,
    )

    class SourceSearch(val items: List<ImportSource>, val platforms: List<ImportPlatform>) {
        override fun toString(): String = "SourceSearch(items=$items, platforms=$platforms)"

        /**
         * Matches equals by combining the same two fields.
         */
        override fun hashCode(): Int {
            var result = items.hashCode()
            result = result * 31 + platforms.hashCode()
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SourceSearch) return false
            if (items != other.items) return false
            if (platforms != other.platforms) return false
            return true
        }
    }

    private companion object
}

/**
 * This is 48 × 1024 = 49,152 characters.
 */
private const val SYNC_BUDGET = 49_152

// 48 часов.
private const val SYNC_TTL_MS = 172_800_000L
