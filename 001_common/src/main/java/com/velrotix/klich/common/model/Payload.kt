/*
 * Defines one serializable message record in which type, sender, id and timestamp are required and
 * every other field is optional.
 */
package com.velrotix.klich.common.model

import kotlinx.serialization.Serializable

/**
 * When decoding, absent optional fields take their defaults: null, or an empty list for refs.
 */
@Serializable
data class Payload(
    val type: String,
    val from: String,
    val msgId: String,
    val ts: Long,
    val text: String? = null,
    val media: MediaRef? = null,
    val card: ContactCard? = null,
    val refs: List<String> = emptyList(),
    val amount: Long? = null,
    val fwd: String? = null,
    val group: String? = null,
    val reply: ReplyRef? = null,
)
