package com.velrotix.klich.net.proto

import com.velrotix.klich.common.model.ChannelMeta
import com.velrotix.klich.common.model.wireJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Frame {

    companion object {
        /**
         * The SerialName tag selects the subclass; an unknown tag or malformed JSON makes decoding
         * throw.
         */
        fun decode(bytes: ByteArray): Frame = wireJson.decodeFromString(serializer(), bytes.decodeToString())
    }

    /**
     * Tags are wire identifiers, so renaming one breaks peers.
     */
    @Serializable @SerialName("breq")
    data class BlocksReq(val from: Long) : Frame()

    // channels: a query ("chq") and a channel publication ("cmeta")
    @Serializable @SerialName("chq")
    data class ChannelQuery(val req: String, val author: String, val before: Long = Long.MAX_VALUE, val limit: Int = 30, val viewer: String = "") : Frame()
    @Serializable @SerialName("cmeta")
    data class ChannelPub(val req: String, val meta: ChannelMeta) : Frame()
}
