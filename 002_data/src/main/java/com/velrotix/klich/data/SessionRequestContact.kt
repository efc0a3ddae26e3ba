/*
 * Requests a contact from a signed card. An already accepted contact is returned as is, and an
 * incoming request is accepted. Otherwise a PENDING_OUT contact is stored, the request is sent and
 * the contacts are synced.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.model.ContactCard
import com.velrotix.klich.common.now
import com.velrotix.klich.data.model.Contact
import com.velrotix.klich.data.model.ContactStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Запросить контакт по визитке. Уже принятый контакт возвращается как есть,
 * встречный запрос сразу принимается.
 */
suspend fun Session.requestContact(card: ContactCard): Contact? = withContext(Dispatchers.IO) {
    require(card.peerId != account.peerId) { tr("Это вы") }
    require(card.sig.isNotEmpty() && card.verify()) { tr("Подпись карточки неверна") }
    val existing = contacts[card.peerId]
    // Any other status, including an earlier PENDING_OUT, falls through, so the request is stored
    // and sent again.
    when (existing?.status) {
        ContactStatus.ACCEPTED -> return@withContext existing
        ContactStatus.PENDING_IN -> return@withContext accept(card.peerId)
        else -> {}
    }
    val c =
        Contact(
            peerId = card.peerId,
            nick = card.nick,
            sigPub = card.sigPub,
            encPub = card.encPub,
            status = ContactStatus.PENDING_OUT,
            addedAt = now(),
            nodes = card.nodes,
        )
    // The contact is stored before sending, so it stays PENDING_OUT even if send throws.
    contacts.upsert(c)
    send(c, "contact_req", card = account.card())
    syncContacts(c)
    c
}
