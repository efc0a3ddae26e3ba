package com.velrotix.klich.common.storage

/**
 * Record of a peer_id and the public key observed for it, with the times it
 * was first and last seen.
 */
public data class PeerRecord(
  val peerId: String,
  val publicKeyHex: String,
  val firstSeen: Long,
  val lastSeen: Long,
  val label: String?,
)
