package com.velrotix.klich.net.proto

import com.velrotix.klich.common.ledger.NameRecord
import com.velrotix.klich.common.model.wireJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subclass's SerialName is its tag on the wire, so renaming one breaks peers that still send
 * or expect the old name.
 */
@Serializable
sealed class Frame {
    /**
     * Bytes are read as UTF-8, and input that does not parse as a known frame throws instead of
     * returning null.
     */
    companion object {
        /** Parse one frame of wire bytes. */
        fun decode(bytes: ByteArray): Frame =
            wireJson.decodeFromString(serializer(), bytes.decodeToString())
    }

    /** Naming result; [record] may be null. */
    @Serializable @SerialName("namer")
    data class NameResult(val req: String, val record: NameRecord? = null) : Frame()

    /**
     * Package directory query by [q], [kind] and [owner], each empty by default.
     */
    @Serializable @SerialName("pkfind")
    data class PackFind(
        val req: String,
        val q: String = "",
        val kind: String = "",
        val owner: String = "",
    ) : Frame()

    /** Package fetch. */
    @Serializable @SerialName("pkget")
    data class PackGet(val req: String, val ids: List<String>) : Frame()

}
