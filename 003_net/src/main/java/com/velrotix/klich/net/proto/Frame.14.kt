package com.velrotix.klich.net.proto

import com.velrotix.klich.common.model.ChannelMeta
import com.velrotix.klich.common.model.Page
import com.velrotix.klich.common.model.Post
import com.velrotix.klich.common.model.wireJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each subclass is chosen by its SerialName tag, so renaming "posts" breaks decoding of frames in
 * that format.
 */
@Serializable
sealed class Frame {
    /**
     * Ответ с постами канала. [meta] может отсутствовать (null).
     */
    @Serializable
    @SerialName("posts")
    data class Posts(
        val req: String,
        val posts: List<Post>,
        val meta: ChannelMeta? = null,
        /** id поста -> число комментариев. */
        val comments: Map<String, Int> = emptyMap(),
        /** id поста -> число лайков. */
        val likes: Map<String, Int> = emptyMap(),
        /** id лайкнутых постов. */
        val liked: List<String> = emptyList(),
        /** Страницы канала; пустой список в JSON не пишется. */
        val pages: List<Page> = emptyList(),
    ) : Frame()

    companion object {
        /**
         * Bytes are read as UTF-8, with malformed sequences replaced rather than rejected. A type
         * tag matching no subclass throws instead of returning null.
         */
        fun decode(bytes: ByteArray): Frame =
            wireJson.decodeFromString(serializer(), bytes.decodeToString())
    }
}
