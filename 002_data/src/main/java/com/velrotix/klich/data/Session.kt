package com.velrotix.klich.data

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.model.CallSignal
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.local.EncryptedFile
import com.velrotix.klich.data.local.GroupEntry
import com.velrotix.klich.data.local.GroupStore
import com.velrotix.klich.data.local.LedgerStore
import com.velrotix.klich.data.local.MessageStore
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.ChatSummary
import com.velrotix.klich.data.model.Contact
import com.velrotix.klich.data.model.ContactStatus
import com.velrotix.klich.data.model.MessageStatus
import com.velrotix.klich.data.model.NearbyPeer
import com.velrotix.klich.data.model.NetState
import com.velrotix.klich.data.model.NickStatus
import com.velrotix.klich.data.model.Notice
import com.velrotix.klich.data.model.Settings
import com.velrotix.klich.data.repository.LedgerRepository
import com.velrotix.klich.data.store.FileAckStore
import com.velrotix.klich.data.store.FileChunkStore
import com.velrotix.klich.data.store.FileEnvelopeStore
import com.velrotix.klich.net.discovery.Discovered
import com.velrotix.klich.net.discovery.LanBeacon
import com.velrotix.klich.net.mesh.MeshConfig
import com.velrotix.klich.net.mesh.MeshNode
import com.velrotix.klich.net.mesh.PeerInfo
import com.velrotix.klich.net.server.LinkServer
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import okio.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Semaphore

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
        trustedValidators = trustedValidators(),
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
            directPeers = peers.count { it.isNode() },
            meshPeers = peers.count { !it.isNode() },
            serverPort = server.port,
            ledgerHeight = h,
            rttMs = peers.filter { it.isNode() && it.rttMs >= 0 }.minOfOrNull { it.rttMs },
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
            // Null when a chat has no messages; such chats sort with timestamp 0 and end up last.
            val last = msgs.lastOrNull()
            // Unread counts only inbound messages still in RECEIVED status.
            ChatSummary(c, last, msgs.count { !it.mine && it.status == MessageStatus.RECEIVED })
        }.sortedByDescending { it.last?.timestamp ?: 0L }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val dialing = ConcurrentHashMap.newKeySet<String>()
    private val backoff = ConcurrentHashMap<String, Pair<Long, Long>>()

    /** Media cache shared by the media views, and at most 3 downloads in flight. */
    internal val mediaCache = object : LinkedHashMap<String, Any>(16, 0.75f, true) {}
    internal val downloads = Semaphore(3)

    /** Estimated clock offset against peers, in ms. */
    private val _clockSkew = MutableStateFlow(0L)
    val clockSkew: StateFlow<Long> = _clockSkew
    private var clockCheckedAt: Long = 0

    // ——— abuse rate limits ———
    /** Inbound chat rate limit. */
    internal val chatRate = RateLimit(capacity = 20, refillMs = 10_000)

    @Volatile
    private var videoThumb: ((ByteArray, String) -> ByteArray?)? = null

    @Volatile
    internal var subsSyncing = false

    @Volatile
    private var founderLookup = false

    /** Feed post and comment rate limits. */
    internal val postRate = RateLimit(capacity = 5, refillMs = 60_000)
    /**
     * For example, postRate allows 5 per 60_000 ms and commentRate 10 per 60_000 ms.
     */
    internal val commentRate = RateLimit(capacity = 10, refillMs = 60_000)

    /**
     * With no replay, signals emitted while nobody collects are lost; the 128-slot buffer only
     * absorbs slow collectors.
     */
    private val _calls = MutableSharedFlow<Pair<String, CallSignal>>(
        extraBufferCapacity = 128,
    )
    val callSignals: SharedFlow<Pair<String, CallSignal>> = _calls

    /** Recent call signals: (timeMs, fromPeerId, signal). */
    private val recentCalls = ArrayDeque<Triple<Long, String, CallSignal>>()
    /** Call ids the user dismissed. */
    private val dismissedCalls = java.util.Collections.synchronizedSet(mutableSetOf<String>())
    /** Call hellos already answered, with a timestamp. */
    private val answeredHello = ConcurrentHashMap<String, Long>()

    private companion object
}
