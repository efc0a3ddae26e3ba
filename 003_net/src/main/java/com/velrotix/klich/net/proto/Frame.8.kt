package com.velrotix.klich.net.proto

import com.velrotix.klich.common.model.Like
import com.velrotix.klich.common.model.wireJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Frame {

    /**
     * These tag strings go on the wire; renaming one breaks decoding between peers.
     */
    @Serializable @SerialName("like")
    data class LikePub(val req: String, val like: Like) : Frame()

    @Serializable @SerialName("nameq")
    data class NameQuery(val req: String, val nick: String) : Frame()

    @Serializable @SerialName("inv")
    data class Inv(val ids: List<String>) : Frame()

    companion object {
        /**
         * Bytes are read as UTF-8; malformed JSON or an unknown tag throws.
         */
        fun decode(bytes: ByteArray): Frame =
            wireJson.decodeFromString(serializer(), String(bytes, Charsets.UTF_8))
    }
}
