/*
 * Contract for ECDH: expose own public key, derive shared secrets.
 */
package com.velrotix.klich.common.channels

/** Encryption channel (ECDH). */
interface EncryptChannel {
    fun publicKey(): ByteArray
    fun deriveSharedSecret(peerPublicKey: ByteArray): ByteArray
}
