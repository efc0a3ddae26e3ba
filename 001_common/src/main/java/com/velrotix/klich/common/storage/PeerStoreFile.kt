/*
 * Serialized container holding a version, defaulting to 1, and peer DTOs, defaulting to empty.
 */
package com.velrotix.klich.common.storage

import kotlinx.serialization.Serializable

@Serializable
internal data class PeerStoreFile(
  val version: Int = 1,
  val peers: List<PeerRecordDto> = emptyList(),
)
