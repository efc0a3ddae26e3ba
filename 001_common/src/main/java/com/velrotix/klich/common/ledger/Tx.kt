package com.velrotix.klich.common.ledger

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.crypto.api.LocalIdentity
import com.velrotix.klich.common.now
import com.velrotix.klich.common.unb64
import kotlinx.serialization.Serializable

/**
 * A ledger transaction. Every tx names its author by [from] and carries the author's sig pub
 * ([sigPub]) plus a signature over [signingString].
 */
@Serializable
data class Tx(
    val type: String,
    val from: String,
    val sigPub: String,
    val nonce: Long,
    val ts: Long,
    val body: String,            // JSON of the type-specific payload
    val sig: String = "",
) {
    /**
     * Version tag plus newline-joined fields; sig is excluded, so id stays the same before and
     * after signing.
     */
    fun signingString(): String = "tx/v1\n$type\n$from\n$sigPub\n$nonce\n$ts\n$body"
    val id: String get() = Crypto.sha256Hex(signingString().toByteArray())

    fun verifySignature(): Boolean = try {
        val pub = sigPub.unb64()
        // sigPub must map to from via peerIdOf; any decode or verify exception means invalid.
        Crypto.peerIdOf(pub) == from && Crypto.verify(pub, signingString().toByteArray(), sig.unb64())
    } catch (_: Exception) { false }

    companion object {
        fun create(me: LocalIdentity, type: String, nonce: Long, body: String) =
            Tx(type, me.peerId, me.sigPub.b64(), nonce, now(), body).let {
                // Signs the unsigned copy, whose signingString equals the signed one's.
                it.copy(sig = me.sign(it.signingString().toByteArray()).b64())
            }
    }
}
