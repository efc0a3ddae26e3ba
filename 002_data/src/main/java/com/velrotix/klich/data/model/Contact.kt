package com.velrotix.klich.data.model

import com.velrotix.klich.common.model.Profile
import kotlinx.serialization.Serializable

/**
 * nodes and profile have defaults, so encoded data lacking them still decodes.
 */
@Serializable
data class Contact(
    val peerId: String,
    val nick: String,
    val sigPub: String,
    val encPub: String,
    val status: ContactStatus,
    val addedAt: Long,
    /** Известные узлы пира. */
    val nodes: List<String> = emptyList(),
    /** Профиль пира; null, пока он не известен. */
    val profile: Profile? = null,
)
