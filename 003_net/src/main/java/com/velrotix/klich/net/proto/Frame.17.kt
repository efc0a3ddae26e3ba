package com.velrotix.klich.net.proto

import com.velrotix.klich.common.ledger.Tx
import com.velrotix.klich.common.model.wireJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName values are the type tags on the wire, so renaming one stops peers from decoding
 * that frame.
 */
@Serializable
sealed class Frame {

    /**
     * Malformed JSON or an unknown tag throws instead of returning null.
     */
    companion object {
        /** Decodes a frame from wire JSON bytes. */
        fun decode(bytes: ByteArray): Frame =
            wireJson.decodeFromString(serializer(), bytes.decodeToString())
    }

    /** ICE config response. */
    @Serializable @SerialName("turnr")
    data class TurnResult(
        val req: String,
        val urls: List<String> = emptyList(),
        val username: String = "",
        val credential: String = "",
    ) : Frame()

    /** Carries a transaction ([Tx]) to a peer. */
    @Serializable @SerialName("tx")
    data class TxFrame(val tx: com.velrotix.klich.common.ledger.Tx) : Frame()

    /** Pull-based request for these ids. */
    @Serializable @SerialName("want")
    data class Want(val ids: List<String>) : Frame()
}
