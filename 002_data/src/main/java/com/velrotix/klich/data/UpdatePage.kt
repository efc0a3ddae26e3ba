/*
 * Builds a new version of an existing page and publishes it to the node. It checks the handle
 * first, then picks the photo reference, and only then sends, so an invalid handle never stores an
 * avatar. A null reply, a reply other than SocialAck, or a refusal becomes an
 * IllegalStateException.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.model.Page
import com.velrotix.klich.net.proto.Frame

/** Публикует обновлённую страницу на узел. Бросает IllegalArgumentException
 *  при неверном нике и IllegalStateException, если узел не ответил или отказал. */
internal suspend fun Session.updatePageBody(handle: String, photo: ByteArray?, page: Page, title: String, about: String) {
    // The handle is cleaned before the check, so the check sees the form that gets stored.
    val clean = Page.cleanHandle(handle)
    // An empty handle is allowed.
    require(clean.isEmpty() || Page.HANDLE.matches(clean)) {
        tr(
            "Ник страницы: 3–24 символа, латиница, цифры и _"
        )
    }
    // null keeps the current photo, an empty array removes it, and other bytes are stored as a new
    // avatar.
    val ref = when {
        photo == null -> page.photo
        photo.isEmpty() -> null
        else -> storeAvatar(photo)
    }
    // The same id makes this version replace the page; commentsOff is carried over.
    val updated = Page.create(
        me = account,
        title = title,
        about = about,
        handle = clean,
        id = page.id,
        commentsOff = page.commentsOff,
        photo = ref,
    )
    // nodeRequest passes the request token into the frame it builds.
    val ack = mesh.nodeRequest { t -> Frame.PagePub(t, updated) } as? Frame.SocialAck
        ?: error(tr("Нет связи с узлом"))
    // The node's reason, when one is given, becomes the exception message.
    if (!ack.ok) error(ack.reason ?: tr("Не получилось"))
}
