/*
 * Builds and checks a record in which an old identity signs a new contact card. create stamps the
 * current time, renders canonical text and signs it with the old identity. verify rebuilds that
 * text and checks it with the old public key.
 */
package com.velrotix.klich.common.model

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.now
import com.velrotix.klich.common.unb64
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.crypto.api.LocalIdentity
import kotlinx.serialization.Serializable

/**
 * Attests a key rotation: the previous identity signs the new contact card.
 */
@Serializable
data class KeyChange(
    val old: String,        // old peer id
    val card: ContactCard,  // the new contact card (self-signed)
    private val ts: Long,
    private val sig: String = "",
) {
    fun canonical(): String = "keychange/v1\n$old\n${card.peerId}\n${card.sigPub}\n${card.encPub}\n$ts"

    fun verify(oldSigPub: String): Boolean {
        return try {
            val oldPub = oldSigPub.unb64()
            // Also rejects a card whose peer id equals old; any exception, such as bad base64,
            // returns false.
            Crypto.peerIdOf(oldPub) == old &&
                card.verify() &&
                card.peerId != old &&
                Crypto.verify(oldPub, canonical().toByteArray(), sig.unb64())
        } catch (_: Throwable) { false }
    }

    companion object {
        fun create(oldIdentity: LocalIdentity, newCard: ContactCard): KeyChange {
            val k = KeyChange(oldIdentity.peerId, newCard, now())
            return k.copy(sig = oldIdentity.sign(k.canonical().toByteArray()).b64())
        }
    }
}
