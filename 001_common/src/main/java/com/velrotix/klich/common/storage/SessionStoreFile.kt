package com.velrotix.klich.common.storage

import kotlinx.serialization.Serializable

/**
 * On-disk format.
 */
@Serializable
internal data class SessionStoreFile(
    private val version: Int = 1,
    val sessions: Map<String, String> = emptyMap(),
)
