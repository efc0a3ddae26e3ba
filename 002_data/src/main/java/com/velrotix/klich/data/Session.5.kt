package com.velrotix.klich.data

import android.app.Application
import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.model.GroupState
import com.velrotix.klich.common.model.ReplyRef
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.common.model.label
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.model.ChatMessage
import com.velrotix.klich.stickers.StickerPack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Session(app: Application, internal val account: WalletAccount) {

    val contacts = ContactStore(app)
    internal val chatRate = RateLimit(20_000, 1.0)

    /** Chat clear: local delete + sync to own devices; forEveryone=true → also send a delete_chat packet to the peer. */
    suspend fun clearChat(peerId: String, forEveryone: Boolean) = withContext(Dispatchers.Default) {
        messages.deleteChat(peerId)
        syncOut(SyncPacket(deviceId, "clear", chat = peerId))
        val contact = contacts.get(peerId)
        // The local delete and device sync above always happen. The peer gets delete_chat only if
        // it is a known contact other than me.
        if (forEveryone && contact != null && peerId != account.peerId) {
            send(contact, "delete_chat", null, null, null, null, null, false)
        }
    }

    @Volatile var videoThumb: ((model: ByteArray, codecId: String) -> ByteArray)? = null

    /** Delete message(s) in a chat; forEveryone=true also affects the peer's copy. */
    suspend fun deleteMessages(peerId: String, ids: List<String>, forEveryone: Boolean) = withContext(Dispatchers.Default) {
        deleteMessagesBlock(ids, peerId, forEveryone)
    }

    /** Edit my own text message. Local edit + sync_out (all own devices) + edit packet to the chat/peer. */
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
        syncOut(SyncPacket(deviceId, "edit", chat = peerId, ids = listOf(msgId), text = fixed))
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
            send(c, "edit", fixed, null, null, listOf(msgId), null, false)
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
            m.media != null -> label(m.media)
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
    ) = withContext(Dispatchers.Default) { sendMediaBlock(peerId, bytes, mime, name, w, h, reply) }

    private companion object

}
