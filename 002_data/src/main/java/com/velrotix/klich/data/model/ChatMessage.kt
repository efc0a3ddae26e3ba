/*
 * Holds one chat message as a serializable data class: identity, chat, sender, ownership,
 * timestamp, type and status are required, while the other fields default to null, an empty string
 * or false.
 */
package com.velrotix.klich.data.model

import com.velrotix.klich.common.model.MediaRef
import com.velrotix.klich.common.model.ReplyRef
import kotlinx.serialization.Serializable

/** Плоская модель сообщения. */
@Serializable
data class ChatMessage(
    val id: String,
    val chat: String,
    val from: String,
    val mine: Boolean,
    val ts: Long,
    val type: String,
    val text: String? = null,
    val media: MediaRef? = null,
    val amount: Long? = null,
    val status: MessageStatus,
    val envelopeId: String? = null,
    val ackHash: String? = null,
    val cipher: String = "",
    val edited: Boolean = false,
    val fwd: String? = null,
    val reply: ReplyRef? = null,
) {
    /**
     * Has no members, but still lets extension functions be declared on ChatMessage's companion.
     */
    companion object
}
