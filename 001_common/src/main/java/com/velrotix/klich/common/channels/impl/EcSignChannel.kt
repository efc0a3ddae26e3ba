/*
 * Implements SignChannel over one key pair, computing its identity once at construction.
 */
package com.velrotix.klich.common.channels.impl

import com.velrotix.klich.common.channels.SignChannel
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.crypto.api.PeerIdentity
import com.velrotix.klich.common.storage.PeerStore
import java.security.KeyPair

/** Signing channel over the given [KeyPair]. */
class EcSignChannel(
    private val keyPair: KeyPair,
    @Suppress("unused") private val peerStore: PeerStore,
) : SignChannel {
    private val pub = Crypto.compress(keyPair.public)
    /**
     * The peer id is derived from the compressed key, so identity stays fixed for this key pair.
     */
    private val me = PeerIdentity(Crypto.peerIdOf(pub), pub)

    override fun identity(): PeerIdentity = me

    override fun sign(data: ByteArray): ByteArray = Crypto.sign(keyPair.private, data)
}
