package com.velrotix.klich.net.proto

import com.velrotix.klich.common.model.wireJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Frame {
    companion object {
        /**
         * Bytes are read as UTF-8 JSON, and the serial name tag picks which subclass is built.
         */
        fun decode(bytes: ByteArray): Frame =
            wireJson.decodeFromString(String(bytes, Charsets.UTF_8))
    }

    @Serializable
    @SerialName("cdata")
    data class ChunkData(val id: String, val data: String, val pin: Boolean = false) : Frame()

    @Serializable
    @SerialName("cget")
    data class ChunkGet(val id: String, val hops: Int = 0) : Frame()

    @Serializable
    @SerialName("cmiss")
    data class ChunkMiss(val id: String) : Frame()

}
