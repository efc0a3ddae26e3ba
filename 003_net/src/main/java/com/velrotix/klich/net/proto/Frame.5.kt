package com.velrotix.klich.net.proto

import com.velrotix.klich.common.model.wireJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * The SerialName tags are the wire format, so renaming one breaks decoding.
 */
@Serializable
sealed class Frame {

    companion object {
        /**
         * Bytes are read as UTF-8 (malformed bytes become replacement characters), and the
         * subclass is picked by its SerialName tag; unknown or invalid input throws.
         */
        fun decode(bytes: ByteArray): Frame =
            wireJson.decodeFromString(serializer(), String(bytes, Charsets.UTF_8))
    }

    // ----- Gif frames: gifq (query), giff (fetch), gifd (data). -----
    /**
     * GIF query: [q] is the query text, [req] identifies the request.
     */
    @Serializable
    @SerialName("gifq")
    data class GifQuery(val req: String, val q: String) : Frame()

    /**
     * GIF fetch: [url] names the item to fetch, [req] identifies the request.
     */
    @Serializable
    @SerialName("giff")
    data class GifFetch(val req: String, val url: String) : Frame()

    /**
     * GIF data carrying [req] of the request it answers; [data] is null when no result is carried.
     */
    @Serializable
    @SerialName("gifd")
    data class GifData(val req: String, val data: String? = null) : Frame()
}
