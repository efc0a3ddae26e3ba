package com.velrotix.klich.net.proto

import com.velrotix.klich.common.model.GifItem
import com.velrotix.klich.common.model.wireJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Top-level frame sent over an established connection. Discriminator is the @SerialName.
 */
@Serializable
sealed class Frame {

    /**
     * A frame without "available" decodes as available.
     */
    @Serializable
    @SerialName("gifr")
    data class GifResult(
        val req: String,
        val items: List<GifItem>,
        val available: Boolean = true,
    ) : Frame()

    /**
     * Both lists default to empty, so a frame that omits them still decodes.
     */
    @Serializable
    @SerialName("ifound")
    data class ImportFound(
        val req: String,
        val items: List<ImportSource> = emptyList(),
        val platforms: List<ImportPlatform> = emptyList(),
    ) : Frame()

    companion object {
        /** Decode from a UTF-8 byte array. */
        fun decode(bytes: ByteArray): Frame =
            wireJson.decodeFromString(serializer(), bytes.toString(Charsets.UTF_8))
    }
}
