/*
 * Edits an own post or comment by trimming and capping the text, checking moderation and
 * re-signing it through edited. It returns the new post only after the node accepts it.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.model.Post
import com.velrotix.klich.common.moderation.Moderation
import com.velrotix.klich.net.proto.Frame

/** Отредактировать свой пост/комментарий: переподписать и разослать в узел. */
internal suspend fun Session.editPostBody(text: String, post: Post): Post {
    // Comments keep at most 1000 characters and posts 4000, so a 5000-character post is cut to
    // 4000 after trimming.
    val body = text.trim().take(if (post.isComment) 1000 else 4000)
    // An empty text is accepted only when the post has media.
    require(body.isNotEmpty() || post.allMedia.isNotEmpty()) { tr("Пусто") }
    Moderation.check(body).let { v -> check(v.ok) { v.message } }
    val edited = post.edited(account, newText = body)
    val ack = mesh.nodeRequest { Frame.PostPub(it, edited) } as? Frame.SocialAck
        ?: error(tr("Нет связи с узлом"))
    check(ack.ok) { ack.reason ?: tr("Узел не принял правку") }
    return edited
}
