package com.velrotix.klich.data

import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.model.Envelope
import com.velrotix.klich.common.model.MediaRef
import com.velrotix.klich.common.model.ReplyRef
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.data.model.ChatMessage
import com.velrotix.klich.data.model.MessageStatus
import com.velrotix.klich.common.now
import com.velrotix.klich.common.toHex

/**
 * Sends a group message: one envelope per member, all sharing one msgId and groupId.
 * Fails if we left the group or may not write in it.
 */
internal suspend fun Session.sendToGroup(
    chatId: String,
    type: String,
    text: String? = null,
    media: MediaRef? = null,
    fwd: String? = null,
    reply: ReplyRef? = null,
) {
    // An unknown group is silently ignored, but a group we left throws.
    val g = group(chatId) ?: return
    if (groupLeft(chatId)) throw IllegalArgumentException(tr("Вы больше не в группе"))
    if (!g.canWrite(account.peerId)) throw IllegalArgumentException(tr("Писать здесь могут только админы"))
    chatRate.check(chatId)
    // 12 random bytes give a 24-character hex id, shared by every member's envelope.
    val msgId = toHex(Crypto.randomBytes(12))
    var firstEnv: Envelope? = null
    g.members.forEach { m ->
        if (m.peerId != account.peerId) {
            val env = sealTo(m.peerId, m.encPub, type, text, media, group = g.id, msgId = msgId, fwd = fwd, reply = reply)
            // Only the first envelope's id, ackHash and ciphertext are kept on the local copy.
            if (firstEnv == null) firstEnv = env
        }
    }
    // Локальная копия хранит данные первого конверта; без получателей — сразу DELIVERED.
    val m = ChatMessage(
        msgId, chatId, account.peerId, true, now(), type, text, media, status = if (firstEnv == null) MessageStatus.DELIVERED else MessageStatus.SENT,
        envelopeId = firstEnv?.id, ackHash = firstEnv?.ackHash, cipher = firstEnv?.ct?.take(240).orEmpty(), fwd = fwd, reply = reply,
    )
    // Stored locally first, then mirrored to our other devices as a "msg" sync op.
    messages.upsert(m); syncOut(SyncPacket(deviceId, kind = "msg", msgs = listOf(m.toSync())))
}
