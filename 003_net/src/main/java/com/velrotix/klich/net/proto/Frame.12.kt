package com.velrotix.klich.net.proto

import com.velrotix.klich.common.model.wireJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Frame {
    /** Encodes this frame as UTF-8 wire JSON. */
    fun encode(): ByteArray = wireJson.encodeToString(serializer(), this).toByteArray(Charsets.UTF_8)

    /**
     * The SerialName strings are the wire type tags, so renaming one breaks decoding between
     * peers.
     */
    @Serializable @SerialName("peers") data class Peers(val addrs: List<String>) : Frame()
    @Serializable @SerialName("ping") data class Ping(val pad: String = "") : Frame()
    @Serializable @SerialName("pong") data class Pong(val pad: String = "") : Frame()

    companion object {
        // Throws on malformed JSON, while invalid UTF-8 bytes are replaced rather than rejected.
        fun decode(bytes: ByteArray): Frame =
            wireJson.decodeFromString(serializer(), bytes.toString(Charsets.UTF_8))
    }
}
