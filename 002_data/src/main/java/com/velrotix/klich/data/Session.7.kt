package com.velrotix.klich.data

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.b64
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.i18n.trf
import com.velrotix.klich.common.model.CallSignal
import com.velrotix.klich.common.model.Envelope
import com.velrotix.klich.common.model.MediaRef
import com.velrotix.klich.common.model.Profile
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.common.model.label
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.now
import com.velrotix.klich.common.seal.Sealer
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.local.MessageStore
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.ChatMessage
import com.velrotix.klich.data.model.Contact
import com.velrotix.klich.data.model.ContactStatus
import com.velrotix.klich.data.model.MessageStatus
import com.velrotix.klich.data.model.Notice
import com.velrotix.klich.net.mesh.MeshNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow

class Session(
    internal val account: WalletAccount,
    internal val settingsStore: SettingsStore,
    private val scope: CoroutineScope,
    private val contacts: ContactStore,
    private val messages: MessageStore,
    private val mesh: MeshNode,
    private val _notices: MutableSharedFlow<Notice>,
    private val _calls: MutableSharedFlow<Pair<String, CallSignal>>,
) {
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
                        syncOut(SyncPacket(deviceId, "peer_read", peerId = p.from, refs = p.refs))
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
                        syncOut(SyncPacket(deviceId, "edit", peerId = p.from, refs = listOf(id), text = text))
                        return
                    }
                    "delete" -> {
                        // At most 500 ids per request. Only this truncated list is removed and
                        // synced.
                        val ids = p.refs.take(500)
                        messages.remove(p.from, ids)
                        syncOut(SyncPacket(deviceId, "delete", peerId = p.from, refs = ids))
                        return
                    }
                    "delete_chat" -> {
                        messages.deleteChat(p.from)
                        syncOut(SyncPacket(deviceId, "clear", peerId = p.from))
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
                            ?.let { scope.launch { downloadPhoto(it) } }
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
                        _calls.tryEmit(p.from to sig)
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
                    status = MessageStatus.RECEIVED, envId = env.id, ct = env.ct.take(240),
                    fwdFrom = p.fwd, reply = p.reply
                )
                messages.upsert(m)
                syncOut(SyncPacket(deviceId, "msg", ins = listOf(m.toSync()), contacts = listOf(existing.toSync())))
                val preview = when (p.type) {
                    "tokens" -> trf("💠 {0} токенов", p.amount)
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
                        scope.launch { downloadMedia(ref) }
                }
            }
        }
    }

    private companion object
}
