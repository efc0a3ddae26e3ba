package com.velrotix.klich.net.proto

import com.velrotix.klich.common.model.wireJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Wire message hierarchy; each frame type is identified on the wire by its serial name.
@Serializable
sealed class Frame {

    /**
     * A missing reason decodes as null.
     */
    @Serializable
    @SerialName("sack")
    data class SocialAck(val req: String, val ok: Boolean, val reason: String? = null) : Frame()

    @Serializable
    @SerialName("turnq")
    data class TurnQuery(val req: String) : Frame()

    companion object {
        /**
         * Bytes are read as UTF-8; the sealed serializer picks the subclass by serial name,
         * throwing on malformed input.
         */
        fun decode(bytes: ByteArray): Frame = wireJson.decodeFromString(serializer(), bytes.toString(Charsets.UTF_8))
    }
}
