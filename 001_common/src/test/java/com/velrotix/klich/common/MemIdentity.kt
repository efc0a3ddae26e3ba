package com.velrotix.klich.common

import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.crypto.api.LocalIdentity
import com.velrotix.klich.common.model.ContactCard

/** Light in-memory identity for tests (no vault, no Argon2id). */
class MemIdentity : LocalIdentity {
    private val s = Crypto.generateEphemeral()
    private val e = Crypto.generateEphemeral()
    override val sigPub: ByteArray = Crypto.compress(s.public)
    override val encPub: ByteArray = Crypto.compress(e.public)
    override val peerId: String = Crypto.peerIdOf(sigPub)
    override fun sign(data: ByteArray) = Crypto.sign(s.private, data)
    override fun ecdhEncryption(peerPublic: ByteArray) = Crypto.ecdh(e.private, peerPublic)
    override fun card() = ContactCard.create(this, "mem", emptyList())
}
