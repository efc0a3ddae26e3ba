package com.velrotix.klich.common.model

import kotlinx.serialization.Serializable

/**
 * Контакт в сети синхронизации.
 */
@Serializable
data class SyncContact(
    val peerId: String,
    val nick: String,
    val sigPub: String,
    val encPub: String,
    val status: String,
    val addedAt: Long,
    val nodes: List<String> = emptyList(),
    val profile: Profile? = null,
)
