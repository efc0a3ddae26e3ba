package com.velrotix.klich.common.channels

import com.velrotix.klich.common.crypto.api.PeerIdentity

/** Identity channel: a peer's signing identity + content signing. */
interface SignChannel {
    fun identity(): PeerIdentity
    /**
     * Signatures are raw fixed-length r||s (PLAIN-ECDSA), not DER.
     */
    fun sign(data: ByteArray): ByteArray
}
