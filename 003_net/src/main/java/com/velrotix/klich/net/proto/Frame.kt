package com.velrotix.klich.net.proto

import com.velrotix.klich.common.ledger.Block
import com.velrotix.klich.common.model.wireJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A message on the wire, encoded as polymorphic JSON with the UTF-8 charset.
 */
@Serializable
sealed class Frame {
    /**
     * SerialName values are wire tags; renaming one stops frames already encoded under it from
     * decoding.
     */
    @Serializable
    @SerialName("ack")
    data class Ack(val id: String, val secret: String) : Frame()

    @Serializable
    @SerialName("blocks")
    data class Blocks(val blocks: List<Block>) : Frame()

    companion object {
        fun decode(bytes: ByteArray): Frame =
            wireJson.decodeFromString(serializer(), bytes.toString(Charsets.UTF_8))
    }

    /**
     * Encodes through Frame's serializer so the SerialName tag is written, letting decode pick the
     * subclass.
     */
    fun encode(): ByteArray = wireJson.encodeToString(serializer(), this).toByteArray(Charsets.UTF_8)
}
