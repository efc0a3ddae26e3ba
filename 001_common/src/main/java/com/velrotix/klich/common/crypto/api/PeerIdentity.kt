package com.velrotix.klich.common.crypto.api

/**
 * A peer: its id and public key bytes. Equality compares the key bytes by content.
 */
data class PeerIdentity(val peerId: String, val publicKeyBytes: ByteArray) {
    override fun equals(other: Any?): Boolean =
        other is PeerIdentity && peerId == other.peerId && publicKeyBytes.contentEquals(other.publicKeyBytes)

    /**
     * Hash uses only peerId, so content-equal key arrays still hash alike and hashing stays
     * consistent with equals.
     */
    override fun hashCode(): Int = peerId.hashCode()
}
