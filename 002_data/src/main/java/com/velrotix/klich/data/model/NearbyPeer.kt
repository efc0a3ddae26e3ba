/*
 * Immutable record of one nearby peer, whose contact card may be null.
 */
package com.velrotix.klich.data.model

import com.velrotix.klich.common.model.ContactCard

data class NearbyPeer(
    val peerId: String,
    val nick: String,
    val via: String,
    val connected: Boolean,
    val card: ContactCard?,
    val isContact: Boolean,
    val lastSeen: Long,
)
