/*
 * Implements LocalIdentity with two new key pairs for each instance, so every MemIdentity is a
 * separate peer.
 */
package com.velrotix.klich.common

import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.crypto.api.LocalIdentity
import com.velrotix.klich.common.model.ContactCard

/** Light in-memory identity for tests (no vault, no Argon2id). */
class MemIdentity : LocalIdentity {
    /**
     * Signing and ECDH use separate key pairs, so sigPub and encPub differ, and peerId comes only
     * from the signing key.
     */
    private val sigKeys = Crypto.generateEphemeral()
    private val encKeys = Crypto.generateEphemeral()
    override val sigPub: ByteArray = Crypto.compress(sigKeys.public)
    override val encPub: ByteArray = Crypto.compress(encKeys.public)
    override val peerId: String = Crypto.peerIdOf(sigPub)
    override fun sign(data: ByteArray) = Crypto.sign(sigKeys.private, data)
    override fun ecdhEncryption(peerPublic: ByteArray) = Crypto.ecdh(encKeys.private, peerPublic)
    override fun card() = ContactCard.create(this, "mem", emptyList())
}
