package com.velrotix.klich.data

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.model.CallSignal
import com.velrotix.klich.common.model.GroupRules
import com.velrotix.klich.common.model.GroupState
import com.velrotix.klich.common.model.Profile
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.now
import com.velrotix.klich.common.toHex
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.local.GroupStore
import com.velrotix.klich.data.local.MessageStore
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.ChatMessage
import com.velrotix.klich.data.model.Contact
import com.velrotix.klich.data.model.ContactStatus
import com.velrotix.klich.data.model.MessageStatus
import com.velrotix.klich.net.mesh.MeshNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Session(
    private val account: WalletAccount, appContext: Context, platform: Platform,
    mnemonic: String = "",
) {
    private val settingsStore = SettingsStore(appContext, account.peerId)
    private val contacts = ContactStore(appContext, account.peerId)
    private val messages = MessageStore(appContext, account.peerId)
    private val groups = GroupStore(appContext, account.peerId)

    private val mesh = MeshNode(appContext, account, platform) { packet ->
        scope.launch { handleSync(packet) }
    }
    /**
     * Late subscribers get the last 8 signals replayed.
     */
    val callSignals: SharedFlow<Pair<String, CallSignal>> = MutableSharedFlow(replay = 8, extraBufferCapacity = 8)
    private val recentCalls = ArrayDeque<Triple<Long, String, CallSignal>>()
    private val dismissedCalls = mutableSetOf<String>()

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
        profile = Profile(fullName = g.title, avatar = g.photo),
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
        syncOut(SyncPacket(deviceId = deviceId, kind = "call_handled", callIds = listOf(callId)), 120_000L)
    }

    fun sendCallSignal(peerId: String, s: CallSignal) {
        // Unknown or not yet accepted peers are dropped silently.
        val c = contacts.get(peerId) ?: return
        if (c.status != ContactStatus.ACCEPTED) return
        send(c, "call", wireJson.encodeToString(CallSignal.serializer(), s), null, null, null, null, false)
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
                timestamp = now(), kind = "call_log", text = text,
                status = if (mine) MessageStatus.DELIVERED else MessageStatus.READ,
            )
        )
    }

    /** Отображаемое имя: полное из профиля, иначе ник. */
    fun nameOf(c: Contact): String? =
        c.profile?.fullName?.takeIf { it.isNotBlank() } ?: c.nick

    // Запросить профиль у принятых DM-контактов, чей профиль ещё не получен.
    private fun askMissingProfiles() {
        // This skips self, group chats (groups are listed as contacts too), non-accepted peers and
        // contacts that already have a profile.
        contacts.state.value
            .filter { it.status == ContactStatus.ACCEPTED && it.peerId != account.peerId
                && !GroupState.isGroupChat(it.peerId) && it.profile == null }
            .forEach { send(it, "profile_req", null, null, null, null, null, false) }
    }

    // ---------------- группы ----------------

    /** Создать группу с участниками memberIds. */
    suspend fun createGroup(title: String, memberIds: List<String>, onlyAdminsWrite: Boolean): GroupState =
        withContext(Dispatchers.Default) { createGroupAction(title, this@Session, memberIds, onlyAdminsWrite) }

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

    suspend fun addToGroup(chatId: String, peerIds: List<String>) = updateGroup(chatId) { addToGroupState(peerIds, this, it) }

    suspend fun removeFromGroup(chatId: String, peerId: String) = updateGroup(chatId) { removeFromGroupState(peerId, it) }

    /** Сменить роль участника группы. */
    suspend fun setGroupRole(chatId: String, peerId: String, role: String) = updateGroup(chatId) { setGroupRoleState(peerId, role, it) }

    /** Выйти из группы. */
    suspend fun leaveGroup(chatId: String) {
        withContext(Dispatchers.Default) { leaveGroupAction(this@Session, chatId) }
    }

}
