/*
 * Validates a new page's title, handle and texts, stores its photo, builds the page and announces
 * it to the node, then follows it. Each broken rule throws with a translated message, and nothing
 * is announced until all checks pass.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.i18n.trf
import com.velrotix.klich.common.model.Page
import com.velrotix.klich.common.moderation.Moderation
import com.velrotix.klich.net.proto.Frame

/** Создать свою страницу и анонсировать её в сеть. */
internal suspend fun Session.createPageBody(
    title: String,
    handle: String,
    about: String,
    photo: ByteArray?,
): Page {
    require(title.isNotBlank()) { tr("Назовите страницу") }
    val h = Page.cleanHandle(handle)
    require(Page.HANDLE.matches(h)) { tr("Ник страницы: 3–24 символа, латиница, цифры и _") }
    // The handle is checked in its cleaned form, so it must be free in the ledger after
    // normalization.
    require(ledger.lookup(h) == null) { trf("@{0} уже занят", h) }
    // Allows at most three pages per account. With no pages recorded the count is 0, so creation
    // fails only once three already exist.
    require((pagesOf(account.peerId)?.size ?: 0) < 3) {
        trf("Не больше {0} страниц", 3)
    }
    Moderation.check("$title\n$about\n$h").let { v -> check(v.ok) { v.message } }
    // An empty photo array counts as no photo, so storeAvatar runs only for non-empty bytes.
    val ref = photo?.takeIf { it.isNotEmpty() }?.let { storeAvatar(it) }
    val page = Page.create(account, title, about, h, photo = ref)
    // Анонс — прямой запрос в узел
    val ack = mesh.nodeRequest { Frame.PagePub(it, page) } as? Frame.SocialAck
        ?: error(tr("Нет связи с узлом"))
    check(ack.ok) { ack.reason ?: tr("Не получилось") }
    // Сразу подписываемся на собственную страницу
    follow(page.id)
    return page
}
