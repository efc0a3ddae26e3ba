package com.velrotix.klich.data

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.model.ContactCard
import com.velrotix.klich.common.model.Invite
import com.velrotix.klich.common.now
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.local.MessageStore
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.Contact
import com.velrotix.klich.data.model.ContactStatus
import com.velrotix.klich.data.model.NearbyPeer
import com.velrotix.klich.data.model.ThemeMode
import com.velrotix.klich.data.repository.LedgerRepository
import com.velrotix.klich.net.discovery.Discovered
import com.velrotix.klich.net.link.PeerAddress
import com.velrotix.klich.net.mesh.LinkKind
import com.velrotix.klich.net.mesh.MeshNode
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * Owns the wallet account, the contact/message stores, the ledger and the mesh node, and wires
 * them so the UI only talks to this object.
 */
class Session {

    private val account: WalletAccount
    val contacts: ContactStore
    private val messages: MessageStore
    private val ledger: LedgerRepository
    private val mesh: MeshNode
    private val settingsStore: SettingsStore

    private val discovered = ConcurrentHashMap<String, Pair<Discovered, Long>>()
    private val _nearby = MutableStateFlow<List<NearbyPeer>>(emptyList())

    // In-flight dial dedupe (address → dialing). Single-flight per address prevents parallel
    // duplicate dials of the same address.
    private val dialing = ConcurrentHashMap.newKeySet<String>()

    /** One dial attempt, single-flighted per address: if this address is already being dialed, skip
     *  (return false) instead of opening a parallel duplicate. */
    private suspend fun dialOnce(addr: PeerAddress, kind: LinkKind): Boolean {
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
    private fun refreshNearby() {
        val contactStates = contacts.state.value.associateBy { it.peerId }
        val fromMesh = mesh.peersFlow.value.filterNot { it.isNode() }    // nodes aren't "nearby people"
        val out = LinkedHashMap<String, NearbyPeer>()
        for (p in fromMesh) {
            val c = contactStates[p.peerId]
            out[p.peerId] = NearbyPeer(p.peerId, p.nick, p.kind.name, true, p.card,
                alreadyContact = c?.status == ContactStatus.ACCEPTED, lastSeen = now())
        }
        // Mesh peers are written first, so a LAN discovery with the same id is skipped. LAN
        // entries keep their discovery time as lastSeen instead of now().
        for ((id, pair) in discovered) {
            if (id !in out) out[id] = NearbyPeer(id, pair.first.nick, "LAN", false, null,
                alreadyContact = contactStates[id]?.status == ContactStatus.ACCEPTED, lastSeen = pair.second)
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

    suspend fun requestContact(card: ContactCard): Contact = withContext(Dispatchers.Default) {
        val contact = Contact(peerId = card.peerId, nick = card.nick, card = card,
            status = ContactStatus.PENDING_OUT, updatedAt = now())
        // The contact is stored as PENDING_OUT before sending, so it stays in the store even if
        // `send` throws.
        contacts.upsert(contact)
        send(contact, "contact_request", card = account.card())
        contact
    }

    suspend fun accept(peerId: String): Contact = withContext(Dispatchers.Default) {
        // Throws IllegalArgumentException when no contact is stored for this peer.
        val c = requireNotNull(contacts.get(peerId)) { tr("Нет запроса") }
        val accepted = c.copy(status = ContactStatus.ACCEPTED, updatedAt = now())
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
}
