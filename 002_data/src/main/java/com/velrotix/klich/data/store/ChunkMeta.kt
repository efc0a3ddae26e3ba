/*
 * Serializable size and keep-until record; when owner or lastAccess is absent, it falls back to
 * null or 0.
 */
package com.velrotix.klich.data.store

import kotlinx.serialization.Serializable

@Serializable
internal data class ChunkMeta(
    val size: Long,
    val keepUntil: Long,
    val owner: String? = null,
    val lastAccess: Long = 0,
)
