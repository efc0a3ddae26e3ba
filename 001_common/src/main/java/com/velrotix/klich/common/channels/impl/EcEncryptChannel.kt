/*
 * Implements EncryptChannel by delegating to Crypto with one long-lived key pair.
 */
package com.velrotix.klich.common.channels.impl

import com.velrotix.klich.common.channels.EncryptChannel
import com.velrotix.klich.common.crypto.Crypto
import java.security.KeyPair

/** ECDH channel over the given [KeyPair]. */
class EcEncryptChannel(private val keyPair: KeyPair) : EncryptChannel {
    override fun publicKey(): ByteArray = Crypto.compress(keyPair.public)

    /**
     * The peer key must be bytes that Crypto.decodePublic accepts; invalid bytes throw.
     */
    override fun deriveSharedSecret(peerPublicKey: ByteArray): ByteArray =
        Crypto.ecdh(keyPair.private, peerPublicKey)
}
