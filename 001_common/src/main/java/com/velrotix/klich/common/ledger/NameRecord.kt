package com.velrotix.klich.common.ledger

import com.velrotix.klich.common.model.ContactCard
import kotlinx.serialization.Serializable

/** Запись имени в реестре. `sigPub`/`encPub` — текущие keys владельца. */
@Serializable
data class NameRecord(val nick: String, val peerId: String, val sigPub: String, val encPub: String, val since: Long) {
    /**
     * Carries the record's current keys and since, which a move replaces.
     */
    fun toCard() = ContactCard(peerId, nick, sigPub, encPub, since)
}
