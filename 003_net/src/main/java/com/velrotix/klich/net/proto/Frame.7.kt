package com.velrotix.klich.net.proto

import com.velrotix.klich.common.model.Page
import com.velrotix.klich.common.model.wireJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName strings are the wire tags, so renaming one breaks peers that still send or expect
 * the old tag.
 */
@Serializable
sealed class Frame {

    // ── Импорт с внешних платформ ───────────────────────────────────────

    @Serializable @SerialName("ipick")
    data class ImportPick(
        val req: String,
        val platform: String,
        val input: String,
    ) : Frame()

    /**
     * reason and page default to null, so a reply that omits them still decodes.
     */
    @Serializable @SerialName("ipicked")
    data class ImportPicked(
        val req: String,
        val ok: Boolean,
        val reason: String? = null,
        val page: Page? = null,
    ) : Frame()

    @Serializable @SerialName("isrch")
    data class ImportSearch(
        val req: String,
        val platform: String,
        val q: String,
    ) : Frame()

    companion object {
        /** Декодирует кадр из UTF-8 JSON; битый или неизвестный
         *  кадр даёт исключение. */
        fun decode(bytes: ByteArray): Frame =
            wireJson.decodeFromString(
                serializer(),
                String(bytes, Charsets.UTF_8),
            )
    }
}
