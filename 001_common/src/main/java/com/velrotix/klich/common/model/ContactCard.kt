/*
 * Builds and checks signed contact cards: create fills a card from a local identity and signs its
 * signing string, and verify rebuilds that string to check the key binding and the signature.
 */
package com.velrotix.klich.common.model

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.now
import com.velrotix.klich.common.unb64
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.crypto.api.LocalIdentity
import kotlinx.serialization.Serializable

/**
 * Подписанная визитка. peerId обязан совпадать с Crypto.peerIdOf(sigPub) — иначе визитку
 * подставил кто-то другой. sig покрывает все остальные поля, включая nodes.
 */
@Serializable
data class ContactCard(
    val peerId: String,
    val nick: String,
    val sigPub: String,
    val encPub: String,
    private val ts: Long,
    val nodes: List<String> = emptyList(),
    val sig: String = "",
) {
    /**
     * Field order and the card/v1 prefix are fixed, so changing either breaks every existing
     * signature.
     */
    fun signingString(): String =
        "card/v1\n$peerId\n$nick\n$sigPub\n$encPub\n$ts\n${nodes.joinToString(",")}"

    fun verify(): Boolean = try {
        Crypto.peerIdOf(sigPub.unb64()) == peerId &&
            Crypto.verify(sigPub.unb64(), signingString().toByteArray(), sig.unb64())
    } catch (e: Exception) {
        // Malformed base64 or crypto errors yield false instead of throwing.
        false
    }

    companion object {
        fun create(me: LocalIdentity, nick: String, nodes: List<String>): ContactCard {
            val card = ContactCard(me.peerId, nick, me.sigPub.b64(), me.encPub.b64(), now(), nodes)
            // Sig is not part of the signing string, so adding it by copy keeps the signature
            // valid.
            return card.copy(sig = me.sign(card.signingString().toByteArray()).b64())
        }
    }
}
