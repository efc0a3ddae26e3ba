package com.velrotix.klich.data

import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.model.ChannelMeta
import com.velrotix.klich.common.model.Page
import com.velrotix.klich.net.proto.Frame

/**
 * Ask the node to turn comments off/on for our channel or one of our pages.
 *
 * Waits for a direct ack and either succeeds or fails with a human-readable reason.
 */
internal suspend fun Session.setCommentsOffBody(pageId: String, off: Boolean) {
    // Pages are looked up under our own peerId, so only our own pages can be changed.
    val ownerId = account.peerId
    val reply = if (pageId == account.peerId) {
        // With no channel, the republished meta gets an empty about.
        val m = channel(pageId)?.meta
        mesh.nodeRequest { Frame.ChannelPub(it, ChannelMeta.create(account, m?.about.orEmpty(), off)) }
    } else {
        // Страницу пересобираем из pagesOf с новым off-флагом.
        val p = pagesOf(ownerId)?.firstOrNull { it.id == pageId }
            ?: throw IllegalStateException(tr("Нет связи с узлом"))
        mesh.nodeRequest { Frame.PagePub(it, Page.create(account, p.title, p.about, p.handle, p.id, off, p.photo)) }
    }
    // A null reply or any frame other than SocialAck is reported as no connection.
    val ack = reply as? Frame.SocialAck ?: throw IllegalStateException(tr("Нет связи с узлом"))
    if (!ack.ok) throw IllegalStateException(ack.reason ?: tr("Не сохранилось"))
}
