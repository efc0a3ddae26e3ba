/*
 * Serializable copy of PeerRecord's fields; label defaults to null, so input lacking it still
 * decodes.
 */
package com.velrotix.klich.common.storage

import kotlinx.serialization.Serializable

@Serializable
internal data class PeerRecordDto(
  val peerId: String,
  val publicKeyHex: String,
  val firstSeen: Long,
  val lastSeen: Long,
  val label: String? = null,
)
