package com.velrotix.klich.net.mesh

import com.velrotix.klich.common.model.ContactCard

/** Public view of a connected peer. */
data class PeerInfo(
    val peerId: String, val nick: String, val kind: LinkKind,
    val address: String, val isNode: Boolean, val card: ContactCard, val rttMs: Long,
)
