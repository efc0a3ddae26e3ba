package com.velrotix.klich.common.crypto.api

import com.velrotix.klich.common.model.ContactCard

/**
 * The local identity: exposes public keys, signing and ECDH without handing out private keys.
 */
interface LocalIdentity {
    val peerId: String
    val sigPub: ByteArray
    val encPub: ByteArray
    fun sign(data: ByteArray): ByteArray
    /**
     * Takes the peer's public key bytes; the private half never leaves this identity.
     */
    fun ecdhEncryption(peerPublic: ByteArray): ByteArray
    fun card(): ContactCard
}
