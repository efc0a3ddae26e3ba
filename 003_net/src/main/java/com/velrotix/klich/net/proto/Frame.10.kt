package com.velrotix.klich.net.proto

import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.stickers.StickerPack
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single wire frame, encoded as JSON with [wireJson].
 */
@Serializable
sealed class Frame {

    /**
     * Decoding through the sealed serializer picks the subclass from the frame's serial name tag,
     * such as pkinst. Malformed UTF-8 becomes replacement characters rather than failing. An
     * unknown tag or malformed JSON throws a SerializationException instead of returning null.
     */
    companion object {
        /** Decodes a frame from its UTF-8 JSON bytes. */
        fun decode(bytes: ByteArray): Frame =
            wireJson.decodeFromString(serializer(), String(bytes, Charsets.UTF_8))
    }

    /**
     * `pkinst` — marks sticker pack [id] as installed or not installed ([on]).
     */
    @Serializable
    @SerialName("pkinst")
    data class PackInstall(
        val id: String,
        val on: Boolean,
    ) : Frame()

    /**
     * `pkpub` — a sticker [pack] published under request id [req].
     */
    @Serializable
    @SerialName("pkpub")
    data class PackPub(
        val req: String,
        val pack: StickerPack,
    ) : Frame()

    /**
     * `pkfound` — sticker packs found for request [req]. [installs] maps pack ids to
     * integer values; both [packs] and [installs] are left out of the encoding when empty.
     */
    @Serializable
    @SerialName("pkfound")
    data class PacksFound(
        val req: String,
        val packs: List<StickerPack> = emptyList(),
        val installs: Map<String, Int> = emptyMap(),
    ) : Frame()
}
