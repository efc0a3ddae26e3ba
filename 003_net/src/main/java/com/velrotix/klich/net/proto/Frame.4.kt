package com.velrotix.klich.net.proto

import com.velrotix.klich.common.model.Envelope
import com.velrotix.klich.common.model.wireJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Frame {

    /**
     * SerialName values are wire tags; renaming one stops frames carrying the old tag from
     * decoding.
     */
    @Serializable
    @SerialName("env")
    data class Env(val env: Envelope) : Frame()

    /** Request: up to [limit] posts by [authors] before the [before] cursor. */
    @Serializable
    @SerialName("feedq")
    data class FeedQuery(
        val req: String,
        val authors: List<String>,
        val before: Long = Long.MAX_VALUE,
        val limit: Int = 30,
        /** The requesting viewer; empty by default. */
        val viewer: String = "",
    ) : Frame()

    /** Request: the comments for a post id. */
    @Serializable
    @SerialName("cmq")
    data class CommentsQuery(val req: String, val postId: String) : Frame()

    companion object {
        /**
         * Malformed UTF-8 is replaced, not rejected; the SerialName tag then picks the subclass.
         */
        fun decode(bytes: ByteArray): Frame = wireJson.decodeFromString(serializer(), String(bytes, Charsets.UTF_8))
    }
}
