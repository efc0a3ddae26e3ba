package com.velrotix.klich.data

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.ledger.Tx
import com.velrotix.klich.common.model.Envelope
import com.velrotix.klich.common.model.KeyChange
import com.velrotix.klich.common.model.Payload
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.local.GroupStore
import com.velrotix.klich.data.local.MessageStore
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.Contact
import com.velrotix.klich.data.model.ContactStatus
import com.velrotix.klich.data.model.Notice
import com.velrotix.klich.data.repository.LedgerRepository
import com.velrotix.klich.net.mesh.MeshNode
import kotlinx.coroutines.flow.MutableSharedFlow

class Session(
    internal val account: WalletAccount,
    internal val settingsStore: SettingsStore,
    private val contacts: ContactStore,
    private val messages: MessageStore,
    private val groups: GroupStore,
    private val ledger: LedgerRepository,
    private val mesh: MeshNode,
) {
    private val _notices = MutableSharedFlow<Notice>()

    private companion object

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
        /**
         * Own txs go into the local ledger before they are broadcast.
         */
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
        if (ledger.isEmpty()) return null   // пустой ledger — кандидата не вывести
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
        syncOut(SyncPacket(deviceId, "merge", members = listOf(oldPeerId, newPeerId)))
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
}
