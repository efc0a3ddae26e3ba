package com.velrotix.klich.net.proto

import com.velrotix.klich.common.ledger.Block
import com.velrotix.klich.common.ledger.NameRecord
import com.velrotix.klich.common.ledger.Tx
import com.velrotix.klich.common.model.ChannelMeta
import com.velrotix.klich.common.model.Envelope
import com.velrotix.klich.common.model.GifItem
import com.velrotix.klich.common.model.Like
import com.velrotix.klich.common.model.Page
import com.velrotix.klich.common.model.Post
import com.velrotix.klich.common.model.Removal
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.stickers.StickerPack
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A message on the wire, encoded as polymorphic JSON with the UTF-8 charset.
 */
@Serializable
sealed class Frame {
    /**
     * SerialName values are wire tags; renaming one stops frames already encoded under it from
     * decoding.
     */
    @Serializable
    @SerialName("ack")
    data class Ack(val id: String, val secret: String) : Frame()

    @Serializable
    @SerialName("blocks")
    data class Blocks(val blocks: List<Block>) : Frame()

    @Serializable @SerialName("breq")
    data class BlocksReq(val from: Long) : Frame()

    // channels: a query ("chq") and a channel publication ("cmeta")
    @Serializable @SerialName("chq")
    data class ChannelQuery(val req: String, val author: String, val before: Long = Long.MAX_VALUE, val limit: Int = 30, val viewer: String = "") : Frame()
    @Serializable @SerialName("cmeta")
    data class ChannelPub(val req: String, val meta: ChannelMeta) : Frame()

    @Serializable
    @SerialName("cdata")
    data class ChunkData(val id: String, val data: String, val pin: Boolean = false) : Frame()

    @Serializable
    @SerialName("cget")
    data class ChunkGet(val id: String, val hops: Int = 0) : Frame()

    @Serializable
    @SerialName("cmiss")
    data class ChunkMiss(val id: String) : Frame()

    @Serializable
    @SerialName("env")
    data class Env(val env: Envelope) : Frame()

    /** Request: up to [limit] posts by [authors] before the [before] cursor. */
    @Serializable
    @SerialName("feedq")
    data class FeedQuery(
        val req: String,
        val authors: List<String>,
        val before: Long = Long.MAX_VALUE,
        val limit: Int = 30,
        /** The requesting viewer; empty by default. */
        val viewer: String = "",
    ) : Frame()

    /** Request: the comments for a post id. */
    @Serializable
    @SerialName("cmq")
    data class CommentsQuery(val req: String, val postId: String) : Frame()

    // ----- Gif frames: gifq (query), giff (fetch), gifd (data), gifr (result). -----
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

    // ── Импорт с внешних платформ ───────────────────────────────────────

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

    @Serializable @SerialName("like")
    data class LikePub(val req: String, val like: Like) : Frame()

    @Serializable @SerialName("nameq")
    data class NameQuery(val req: String, val nick: String) : Frame()

    @Serializable @SerialName("inv")
    data class Inv(val ids: List<String>) : Frame()

    /** Nick lookup result; [record] may be null. */
    @Serializable @SerialName("namer")
    data class NameResult(val req: String, val record: NameRecord? = null) : Frame()

    /**
     * Sticker pack directory query by [q], [kind] and [owner], each empty by default.
     */
    @Serializable @SerialName("pkfind")
    data class PackFind(
        val req: String,
        val q: String = "",
        val kind: String = "",
        val owner: String = "",
    ) : Frame()

    /** Sticker pack fetch. */
    @Serializable @SerialName("pkget")
    data class PackGet(val req: String, val ids: List<String>) : Frame()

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
     * integer values; both [packs] and [installs] default to empty.
     */
    @Serializable
    @SerialName("pkfound")
    data class PacksFound(
        val req: String,
        val packs: List<StickerPack> = emptyList(),
        val installs: Map<String, Int> = emptyMap(),
    ) : Frame()

    // ── Страницы профиля. ──

    /** Публикация страницы [page]; [req] — идентификатор запроса. */
    @Serializable @SerialName("pgpub") data class PagePub(val req: String, val page: Page) : Frame()

    /** Запрос страниц владельца [owner]; [handle] по умолчанию пустой. */
    @Serializable @SerialName("pgq") data class PagesQuery(val req: String, val owner: String, val handle: String = "") : Frame()

    /** Ответ на запрос страниц [req]: список [pages]. */
    @Serializable @SerialName("pages") data class PagesResult(val req: String, val pages: List<Page>) : Frame()

    @Serializable @SerialName("peers") data class Peers(val addrs: List<String>) : Frame()
    @Serializable @SerialName("ping") data class Ping(val pad: String = "") : Frame()
    @Serializable @SerialName("pong") data class Pong(val pad: String = "") : Frame()

    /**
     * Every list defaults to empty, so a frame that omits one still decodes.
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
        /** Страницы канала; по умолчанию пусто. */
        val pages: List<Page> = emptyList(),
    ) : Frame()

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
     * A missing reason decodes as null.
     */
    @Serializable
    @SerialName("sack")
    data class SocialAck(val req: String, val ok: Boolean, val reason: String? = null) : Frame()

    @Serializable
    @SerialName("turnq")
    data class TurnQuery(val req: String) : Frame()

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
    data class TxFrame(val tx: Tx) : Frame()

    /** Pull-based request for these ids. */
    @Serializable @SerialName("want")
    data class Want(val ids: List<String>) : Frame()

    companion object {
        /**
         * Malformed UTF-8 is replaced, not rejected; the SerialName tag then picks the subclass.
         * An unknown tag or malformed JSON throws a SerializationException instead of returning null.
         */
        fun decode(bytes: ByteArray): Frame =
            wireJson.decodeFromString(serializer(), bytes.toString(Charsets.UTF_8))
    }

    /**
     * Encodes through Frame's serializer so the SerialName tag is written, letting decode pick the
     * subclass.
     */
    fun encode(): ByteArray = wireJson.encodeToString(serializer(), this).toByteArray(Charsets.UTF_8)
}
