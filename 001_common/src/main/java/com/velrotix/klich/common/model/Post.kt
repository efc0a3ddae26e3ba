package com.velrotix.klich.common.model

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.crypto.api.LocalIdentity
import com.velrotix.klich.common.now
import com.velrotix.klich.common.unb64
import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Запись ленты — протокол post/v1 (комментарий = запись с [replyTo]).
 * [id] — первые 32 hex-символа sha256(content). Подписано: author = Crypto.peerIdOf(authorPub),
 * подпись над [canonical].
 *
 * Страница (v2): [page] — канал в ленте автора; null ⇒ своя лента автора.
 * Подпись v1-постов остаётся проверяемой: без page и вложений canonical v1 не меняется.
 *
 * Медиа: [attachments] — хвостовые медиа-блоки сверх первого [media].
 */
@Serializable
public data class Post(
    val id: String = "",
    val author: String,
    private val authorPub: String,
    val nick: String = "",
    val ts: Long,
    val text: String = "",
    private val media: MediaRef? = null,
    val replyTo: String? = null,
    private val sig: String = "",
    /** Хвостовые медиа-блоки сверх первого [media]. */
    private val attachments: List<MediaRef> = emptyList(),
    /** v2: канал в ленте автора. null ⇒ своя лента автора. */
    val page: String? = null,
    /**
     * v3: время редактирования. 0 ⇒ запись никогда не правилась. Не
     * сдвигает [ts] (порядок ленты).
     */
    val editedAt: Long = 0L,
    /**
     * v4: откуда импортировано (URL). null ⇒ написано здесь.
     */
    val source: String? = null,
) {
    val isComment: Boolean get() = replyTo != null

    /** Все вложения по порядку: первый медиа-блок, затем [attachments]. */
    public val allMedia: List<MediaRef> get() = listOfNotNull(media) + attachments

    /** targetId страницы: свой канал (author) либо page v2. */
    public val pageId: String get() = page ?: author

    /** Хост источника для UI; null ⇒ написано здесь. Битый URL не падает. */
    public val sourceHost: String? get() = source?.let {
        runCatching { URI(it).host?.removePrefix("www.") }.getOrNull()
    }

    private fun content(): String {
        val mediaJson = media?.let { wireJson.encodeToString(MediaRef.serializer(), it) } ?: ""
        // The v2 block is added only when page or attachments are present, so the canonical text
        // of a v1 post stays unchanged and its signature still verifies.
        val v2 = if (page == null && attachments.isEmpty()) ""
        else "\nv2\n${page ?: ""}\n" +
            attachments.joinToString(",") { wireJson.encodeToString(MediaRef.serializer(), it) }
        // Источник входит в содержимое, а значит и в id и подпись.
        val src = if (source == null) "" else "\nv4\n$source"
        return "post/v1\n$author\n$nick\n$ts\n${replyTo ?: ""}\n$text\n$mediaJson$v2$src"
    }

    /**
     * То, что подписывается. v3 (editedAt>0) добавляет id и время правки.
     */
    public fun canonical(): String =
        content() + if (editedAt > 0) "\nv3\n$id\n$editedAt" else ""

    /** Первые 32 hex-символа sha256(content). */
    public fun computeId(): String = Crypto.sha256Hex(content().toByteArray())
        .take(32)

    /**
     * Строгая проверка: author = peerIdOf(authorPub), id = пересчитанный
     * (у правленой записи — только формат id), подпись валидна. Любая ошибка ⇒ false.
     */
    public fun verify(): Boolean {
        // Any exception, such as bad base64 in authorPub or sig, makes the result false instead of
        // propagating.
        return runCatching {
            val pub = authorPub.unb64()
            // An edited record's content no longer hashes to its original id, so only the id
            // format is checked. The signature still covers the id through the v3 block of
            // canonical().
            Crypto.peerIdOf(pub) == author &&
                (if (editedAt > 0) ID.matches(id) else id == computeId()) &&
                Crypto.verify(pub, canonical().toByteArray(), sig.unb64())
        }.getOrDefault(false)
    }

    /**
     * Новая подписанная версия с новым текстом и медиа. Только автор.
     * [id], [ts] и [source] сохраняются.
     */
    public fun edited(me: LocalIdentity, newText: String, newMedia: List<MediaRef> = allMedia): Post {
        require(me.peerId == author) { "чужая запись" }
        // For example, if now() is 1000 and editedAt is already 1000, the new editedAt is 1001.
        val draft = copy(
            text = newText,
            media = newMedia.firstOrNull(),
            attachments = newMedia.drop(1),
            editedAt = maxOf(now(), editedAt + 1), // монотонно: две правки в одну мсек не теряют порядок
        )
        // The signature is computed over the draft, so it covers the new text, media and editedAt.
        // The previous sig is not part of canonical(), so it does not affect the new one.
        return draft.copy(sig = me.sign(draft.canonical().toByteArray()).b64())
    }

    public companion object {
        private val ID = Regex("^[0-9a-f]{32}$")

        public fun create(
            me: LocalIdentity,
            nick: String,
            text: String,
            media: List<MediaRef> = emptyList(),
            replyTo: String? = null,
            page: String? = null,
            source: String? = null,
            ts: Long = now(),
        ): Post {
            // Метка времени не позже текущего момента.
            var p = Post(
                author = me.peerId,
                authorPub = me.sigPub.b64(),
                nick = nick,
                ts = minOf(ts, now()),
                text = text,
                media = media.firstOrNull(),
                replyTo = replyTo,
                attachments = media.drop(1),
                page = page,
                source = source,
            )
            // The id is set before signing. For an unedited record canonical() equals content(),
            // which leaves out id and sig, so the computed id and the signature cover the same
            // text.
            p = p.copy(id = p.computeId())
            return p.copy(sig = me.sign(p.canonical().toByteArray()).b64())
        }
    }
}
