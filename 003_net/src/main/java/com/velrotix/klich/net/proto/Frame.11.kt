package com.velrotix.klich.net.proto

import com.velrotix.klich.common.model.Page
import com.velrotix.klich.common.model.wireJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Кадры протокола; на проводе — JSON в UTF-8 (формат [wireJson]).
 */
@Serializable
sealed class Frame {
    companion object {
        fun decode(bytes: ByteArray): Frame =
            wireJson.decodeFromString(serializer(), String(bytes, Charsets.UTF_8))
    }
    // ── Страницы профиля. ──

    /** Публикация страницы [page]; [req] — идентификатор запроса. */
    @Serializable @SerialName("pgpub") data class PagePub(val req: String, val page: Page) : Frame()

    /** Запрос страниц владельца [owner]; [handle] по умолчанию пустой и тогда не кодируется. */
    @Serializable @SerialName("pgq") data class PagesQuery(val req: String, val owner: String, val handle: String = "") : Frame()

    /** Ответ на запрос страниц [req]: список [pages]. */
    @Serializable @SerialName("pages") data class PagesResult(val req: String, val pages: List<Page>) : Frame()
}
