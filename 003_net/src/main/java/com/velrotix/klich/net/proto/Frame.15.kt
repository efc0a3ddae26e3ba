package com.velrotix.klich.net.proto

import com.velrotix.klich.common.model.Removal
import com.velrotix.klich.common.model.wireJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName tags pick the subtype when a frame is decoded, so renaming one breaks exchange
 * with peers that still send the old tag.
 */
@Serializable
sealed class Frame {
    /** An author-signed retraction, tagged with the request id [req]. */
    @Serializable @SerialName("prm") data class RemovePub(val req: String, val removal: Removal) : Frame()
    /** Report [target] upstream with an optional [reason]; the reply carries the same [req]. */
    @Serializable @SerialName("prep") data class ReportPub(val req: String, val target: String, val reason: String = "") : Frame()

    /**
     * A keyword search for [q]. [viewer] and [before] are optional; [before] defaults to
     * [Long.MAX_VALUE], meaning no upper bound.
     */
    @Serializable @SerialName("srch")
    data class SearchQuery(val req: String, val q: String, val viewer: String = "", val before: Long = Long.MAX_VALUE) : Frame()

    /**
     * Malformed UTF-8 becomes replacement characters rather than an error, while invalid JSON or
     * an unknown tag makes decoding throw.
     */
    companion object {
        /** Parses a UTF-8 JSON datagram into a [Frame]. */
        fun decode(bytes: ByteArray): Frame = wireJson.decodeFromString(serializer(), String(bytes, Charsets.UTF_8))
    }
}
