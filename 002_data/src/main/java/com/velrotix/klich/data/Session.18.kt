package com.velrotix.klich.data

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.model.CallSignal
import com.velrotix.klich.common.model.GroupState
import com.velrotix.klich.common.model.Payload
import com.velrotix.klich.common.model.Profile
import com.velrotix.klich.common.model.SyncContact
import com.velrotix.klich.common.model.SyncMsg
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.common.model.label
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.local.GroupEntry
import com.velrotix.klich.data.local.GroupStore
import com.velrotix.klich.data.local.MessageStore
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.ChatMessage
import com.velrotix.klich.data.model.Contact
import com.velrotix.klich.data.model.ContactStatus
import com.velrotix.klich.data.model.MessageStatus
import com.velrotix.klich.data.model.Notice
import com.velrotix.klich.data.repository.LedgerRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class Session(
    val account: WalletAccount,
    private val settingsStore: SettingsStore,
    private val onRevoked: () -> Unit,
    private val scope: CoroutineScope,
) {
    private val contacts = ContactStore(account)
    private val messages = MessageStore(account)
    private val ledger = LedgerRepository(account, settingsStore)
    private val groups = GroupStore(account)

    private val _notices = MutableSharedFlow<Notice>(extraBufferCapacity = 32)

    /**
     * replay = 1 lets a late collector still see the latest call signal, such as this handled
     * notice.
     */
    private val _calls = MutableSharedFlow<Pair<String, CallSignal>>(
        replay = 1,
        extraBufferCapacity = 32,
    )

    /** Time we answered a device's sync-hello, by device id. */
    private val answeredHello = ConcurrentHashMap<String, Long>()

    private companion object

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
            "device" -> settingsStore.update { s -> s.copy(devices = s.devices + (pk.device to p.ts)) }
            "follow" -> onSyncedFollow(pk)
            "call_handled" -> pk.refs.firstOrNull()?.let { id ->
                dismissCall(id)
                _calls.tryEmit(account.peerId to CallSignal(id, "handled"))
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
}
