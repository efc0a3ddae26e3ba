package com.velrotix.klich.net.proto

import com.velrotix.klich.common.model.ChannelMeta
import com.velrotix.klich.common.model.Like
import com.velrotix.klich.common.model.Page
import com.velrotix.klich.common.model.Post
import com.velrotix.klich.common.model.Removal
import com.velrotix.klich.common.model.wireJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Frame {

    companion object {
        /**
         * Bytes are read as UTF-8 text, and the type tag selects which subclass is built.
         */
        fun decode(bytes: ByteArray): Frame =
            wireJson.decodeFromString(serializer(), String(bytes, Charsets.UTF_8))
    }

    /**
     * The serial name is the wire type tag, so renaming it breaks peers; every list defaults to
     * empty, so a frame that omits one still decodes.
     */
    @Serializable @SerialName("pgos")
    data class PostGossip(
        val posts: List<Post> = emptyList(),
        val removals: List<Removal> = emptyList(),
        val metas: List<ChannelMeta> = emptyList(),
        val pages: List<Page> = emptyList(),
        val likes: List<Like> = emptyList(),
    ) : Frame()

    @Serializable @SerialName("ppub")
    data class PostPub(val req: String, val post: Post) : Frame()

}
