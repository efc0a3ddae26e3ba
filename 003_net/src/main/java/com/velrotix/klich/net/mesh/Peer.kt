package com.velrotix.klich.net.mesh

import com.velrotix.klich.common.now
import com.velrotix.klich.common.model.ContactCard
import com.velrotix.klich.net.link.SecureLink
import com.velrotix.klich.net.security.TokenBucket
import kotlinx.coroutines.channels.Channel

class Peer internal constructor(
    val linkId: Long, val link: SecureLink, val kind: LinkKind,
    val address: String, val outbound: Boolean,
    /** Whether the remote's "node" capability is honoured on this link. */
    private val nodeAllowed: Boolean,
) {
    /**
     * Buffers up to 1024 outgoing frames; a send suspends once the buffer is full.
     */
    internal val out = Channel<ByteArray>(1024)
    /**
     * Both timestamps start at construction, so idle time counts from connect.
     */
    @Volatile internal var lastRecv = now()
    @Volatile internal var lastSent = now()
    @Volatile internal var pingAt = 0L
    /**
     * Starts at -1 before any round trip is recorded.
     */
    @Volatile var rttMs: Long = -1
        internal set
    internal val frameRate = TokenBucket(400.0, 120.0)
    internal val byteRate = TokenBucket(16_000_000.0, 6_000_000.0)
    internal val envelopeRate = TokenBucket(300.0, 2.0)
    val card: ContactCard get() = link.remote
    val peerId: String get() = link.remote.peerId
    /** Whether the remote offers the "node" capability and this link honours it. */
    val isNode: Boolean get() = nodeAllowed && link.remoteCaps.contains("node")
    /** Host part of the address, without scheme, path and port. */
    val host: String get() = address.substringAfter("://").substringBefore('/').substringBeforeLast(':')
    /**
     * Copies the current values, so later rttMs changes are not seen.
     */
    fun info() = PeerInfo(peerId, card.nick, kind, address, isNode, card, rttMs)
}
