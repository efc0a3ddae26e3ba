/*
 * Holds one chat message record as a serializable value: required id, chat, sender flag,
 * timestamp, type and status, plus optional content and reference fields.
 */
package com.velrotix.klich.common.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails when a field without a default is missing; fields with defaults may be left out.
 */
@Serializable
data class SyncMsg(
    val id: String,
    val chat: String,
    val mine: Boolean,
    val ts: Long,
    val type: String,
    val text: String? = null,
    val media: MediaRef? = null,
    val amount: Long? = null,
    val status: String,
    val envelopeId: String? = null,
    val ackHash: String? = null,
    val edited: Boolean = false,
    val fwd: String? = null,
    val from: String? = null,
    val reply: ReplyRef? = null,
)
