package com.velrotix.klich.data

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.chunk.Chunker
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.model.GroupState
import com.velrotix.klich.common.model.MediaRef
import com.velrotix.klich.common.model.ReplyRef

/**
 * Send media in encrypted chunks (up to 50 MB).
 * @param reply ответ на сообщение; null — обычное.
 */
internal suspend fun Session.sendMediaBody(
    peerId: String,
    bytes: ByteArray,
    mime: String,
    name: String,
    w: Int,
    h: Int,
    reply: ReplyRef? = null,
) {
    // A group id has no contact entry, so c stays null here and the non-null assertion below is
    // reached only for direct chats.
    val grp = GroupState.isGroupChat(peerId)
    // A direct chat with an unknown peer returns without sending or throwing.
    val c = if (grp) null else (contacts[peerId] ?: return)
    // The limit is 52,428,800 bytes and is checked before anything is encrypted or stored.
    if (bytes.size > 50 * 1024 * 1024) throw IllegalArgumentException(tr("Файл больше 50 МБ"))
    // rate-limit: чанки жрут bandwidth — спам медиа режем.
    // Самоcync не считаем.
    if (peerId != account.peerId) {
        chatRate.check(peerId)
    }
    val kind = when {
        // This must come before the generic image/ prefix, or GIFs would be classed as "image".
        mime == "image/gif" -> "gif"
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> "file"
    }
    // Шифруем блоб (ключ уходит в MediaRef внутри сообщения).
    val enc = Chunker.encrypt(bytes)
    for ((hash, data) in enc.chunks) chunks.put(hash, data, Long.MAX_VALUE, account.peerId)
    mesh.publishChunks(enc.chunks)
    // Thumbnail самого медиа — только для видео (≤32 КБ).
    val tb64 = if (kind != "video") "" else
        (runCatching { videoThumb?.invoke(bytes, mime) }.getOrNull())
            ?.takeIf { it.size in 1..32_000 }?.let { b64(it) }.orEmpty()
    // The chunk hashes keep the order from Chunker, and the cache below is keyed by the first one.
    val media = MediaRef(
        kind, mime, name.take(120), size = bytes.size.toLong(),
        key = b64(enc.key), chunks = enc.chunks.map { it.first }, w = w, h = h,
        thumb = tb64,
    )
    // Исходные байты кешируем по первому чанку, чтобы не собирать их заново.
    synchronized(mediaCache) { mediaCache.put(media.chunks.first(), bytes); mediaCache.bytes += bytes.size }
    // A group send checks the rate limit again, keyed by the same chat id.
    if (grp) sendToGroup(peerId, "media", text = null, media = media, reply = reply)
    else send(c!!, "media", media = media, reply = reply)
}
