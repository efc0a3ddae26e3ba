/*
 * Publishes a post, or a comment when replyTo is set, after local length, attachment-count,
 * moderation and rate checks. Attachments are encrypted, stored and announced to the mesh before
 * the post is sent to a node, and any failure throws.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.chunk.Chunker
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.i18n.trf
import com.velrotix.klich.common.model.MediaRef
import com.velrotix.klich.common.model.Post
import com.velrotix.klich.common.moderation.Moderation
import com.velrotix.klich.data.model.Attachment
import com.velrotix.klich.net.proto.Frame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Публикация поста или комментария.
 *
 * Медиа шифруется, кладётся локально и анонсируется в mesh; пост
 * считается опубликованным только после подтверждения узла.
 * Модерация текста — локально.
 */
suspend fun Session.publish(
    text: String,
    replyTo: String?,
    files: List<Attachment>,
    page: String?,
): Post = withContext(Dispatchers.IO) {
    // Posts keep at most 4000 characters and comments at most 1000, counted after trimming, so a
    // 5000-character reply keeps only its first 1000.
    val clean = text.trim().take(if (replyTo == null) 4000 else 1000)
    require(clean.isNotEmpty() || files.isNotEmpty()) { tr("Пусто") }
    require(files.size <= 10) { trf("Не больше {0} вложений", 10) }
    val verdict = Moderation.check(clean)
    check(verdict.ok) { verdict.message }
    (if (replyTo == null) postRate else commentRate).check("me")

    val media = files.map { f ->
        require(f.bytes.size <= 20 * 1024 * 1024) { trf("{0}: больше 20 МБ", f.name) }
        val enc = Chunker.encrypt(f.bytes)
        // Every encrypted chunk is stored locally under the account's own peer id before the mesh
        // is told about it.
        for ((id, ct) in enc.chunks) chunks.put(id, ct, Long.MAX_VALUE, account.peerId)
        mesh.publishChunks(enc.chunks)
        MediaRef(
            kind = kindOf(f.mime), mime = f.mime, name = f.name.take(120),
            size = f.bytes.size.toLong(), key = b64(enc.key), chunks = enc.chunks.map { it.first },
        )
    }
    val post = Post.create(account, account.nick, clean, media, replyTo, page)
    // A reply that is not a SocialAck, including null, becomes a no-connection error, and an ack
    // whose ok is false throws with the node's reason.
    val ack = mesh.nodeRequest { Frame.PostPub(it, post) } as? Frame.SocialAck
        ?: error(tr("Нет связи с узлом"))
    check(ack.ok) { ack.reason ?: tr("Узел не принял публикацию") }
    post
}
