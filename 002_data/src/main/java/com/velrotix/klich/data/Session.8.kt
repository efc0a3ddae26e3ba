package com.velrotix.klich.data

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.b64
import com.velrotix.klich.common.chunk.Chunker
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.model.MediaRef
import com.velrotix.klich.common.model.Page
import com.velrotix.klich.common.model.Profile
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.now
import com.velrotix.klich.common.seal.Sealer
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.local.MessageStore
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.Contact
import com.velrotix.klich.data.model.ContactStatus
import com.velrotix.klich.data.model.MessageStatus
import com.velrotix.klich.data.model.PickedSource
import com.velrotix.klich.data.model.Settings
import com.velrotix.klich.data.store.FileChunkStore
import com.velrotix.klich.net.mesh.MeshNode
import com.velrotix.klich.net.proto.Frame
import com.velrotix.klich.stickers.PackItem
import com.velrotix.klich.stickers.PackKind
import com.velrotix.klich.stickers.PackRules
import com.velrotix.klich.stickers.StickerPack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class Session(
    private val account: WalletAccount,
    private val settingsStore: SettingsStore,
    private val contacts: ContactStore,
    private val messages: MessageStore,
    private val chunks: FileChunkStore,
    val mesh: MeshNode,
) {
    private val settings: StateFlow<Settings> = settingsStore.state

    // Кэш расшифрованных медиа по первому чанку; bytes — их суммарный размер.
    private val mediaCache = object : LinkedHashMap<String, ByteArray>() {
        var bytes = 0L
    }

    private companion object

    /** ACK пришёл — помечаем исходящее доставленным. */
    private fun onAck(envelopeId: String, secret: ByteArray) {
        val m = messages.findByEnvelope(envelopeId) ?: return  // не наше или чужое
        // Incoming messages and messages without an ackHash cannot be acknowledged.
        if (!m.mine || m.ackHash == null) return
        // Only SENT or SENDING messages move to DELIVERED, so a repeated ACK for a message that is
        // already delivered writes nothing.
        if (m.status == MessageStatus.SENT || m.status == MessageStatus.SENDING) {
            // The secret must match the stored ackHash; an ACK with the wrong secret leaves the
            // status unchanged.
            if (Sealer.checkAck(m.ackHash, secret)) {
                messages.upsert(m.copy(status = MessageStatus.DELIVERED))
            }
        }
    }

    /** Свой профиль: из настроек, ник — из кошелька. */
    val profile: Profile get() = settingsStore.value.profile.copy(nick = account.nick)

    /**
     * Сохранить профиль: фото (новое или прежнее), правки, и разослать. [photo] ==
     * null — фото не трогаем, пустой массив — убираем. Новая версия уходит и в sync,
     * чтобы своё «Я» на другом устройстве не отставало.
     */
    suspend fun updateProfile(edit: Profile, photo: ByteArray?) = withContext(Dispatchers.Default) {
        val keep = settingsStore.value.profile
        // The three photo cases are: null keeps the previous ref, an empty array clears it, and
        // anything else is stored as a new avatar.
        val ref = when {
            photo == null -> keep.photo
            photo.isEmpty() -> null
            else -> storeAvatar(photo)
        }
        // The nick always comes from the wallet account, so any nick in the edit is overwritten.
        val fresh = edit.cleaned().copy(nick = account.nick, photo = ref, updatedAt = now(),
            friends = keep.friends)   // соцграф — отдельной командой, тут не трогаем
        // Settings must be updated before shareProfile runs, because shareProfile reads the
        // profile back from settingsStore; reversing the order would broadcast the old profile.
        settingsStore.update { it.copy(profile = fresh) }
        shareProfile()
        // Профиль уходит и на свои другие устройства — они обновят своё «Я».
        syncOut(SyncPacket(deviceId, "profile",
            profileJson = wireJson
                .encodeToString(Profile.serializer(), fresh)))
    }

    /** Фото аватарки — чанками, как любой файл. Возвращает ref для Profile.photo. */
    private fun storeAvatar(bytes: ByteArray): MediaRef {
        // The limit 5_242_880 is 5 × 1024 × 1024 bytes. Larger photos fail here, before any chunk
        // is stored.
        require(bytes.size <= 5_242_880) { tr("Фото больше 5 МБ") }
        val blob = Chunker.encrypt(bytes)
        // Chunks go into the local store before they are published, so the node can serve them
        // once friends ask.
        for ((id, data) in blob.chunks) chunks.put(id, data, Long.MAX_VALUE, account.peerId)
        // Аватарка лежит в блоб-сторе, но друзьям её ещё надо доставить — выставляем чанки в
        // mesh-обмен.
        mesh.publishChunks(blob.chunks)
        val ref = MediaRef(
            kind = "image", mime = "image/jpeg", name = "avatar.jpg", sizeBytes = bytes.size.toLong(),
            key = b64(blob.key), chunks = blob.chunks.map { it.first })
        synchronized(mediaCache) { mediaCache.put(ref.chunks.first(), bytes); mediaCache.bytes += bytes.size }
        return ref
    }

    /** Разослать свой профиль принятым контактам (или одному). */
    private fun shareProfile(only: Contact? = null) {
        val json = wireJson
            .encodeToString(Profile.serializer(), profile)
        // A single named contact gets the profile whatever its status. Otherwise the profile goes
        // to ACCEPTED contacts only, and never to our own peerId.
        val targets = only?.let { listOf(it) }
            ?: contacts.state.value.filter {
                it.status == ContactStatus.ACCEPTED && it.peerId != account.peerId
            }
        for (c in targets) send(c, "profile", json, persist = false)
    }

    /** Подписан ли на эту страницу. */
    fun isFollowing(peerId: String): Boolean = settingsStore.value.following.contains(peerId)

    /** Найти источники через узел сети. null — узел не дал выдачи. */
    suspend fun searchSources(platform: String, q: String): SourceSearch? {
        // Any reply that is not ImportFound, including no reply, gives null.
        val reply = mesh.nodeRequest({ Frame.ImportSearch(it, platform, q) }, 30_000) as? Frame.ImportFound
            ?: return null
        return SourceSearch(reply.items, reply.platforms)
    }

    // ── Источники ──

    /**
     * Выбрать источник через узел сети. При удаче подписываемся на страницу и запоминаем
     * выбор (хранятся последние 200).
     */
    suspend fun pickSource(platform: String, input: String): Page = withContext(Dispatchers.Default) {
        val r = mesh.nodeRequest({ Frame.ImportPick(it, platform, input) }, 30_000) as? Frame.ImportPicked
            ?: error(tr("Нет связи с узлом"))
        // The page is used only when the node reports ok and the page passes verify(). Otherwise
        // the call fails with the node's reason.
        val page = r.page?.takeIf { r.ok && it.verify() }
        if (page != null) {
            follow(page.id)
            // Any earlier entry for the same page is removed before the new one is appended, so a
            // re-picked source moves to the end. takeLast(200) then drops the oldest entries.
            settingsStore.update { st ->
                st.copy(pickedSources = (st.pickedSources.filter { it.pageId != page.id } +
                    PickedSource(platform, input.trim(), page.id, page.title)).takeLast(200))
            }
            return@withContext page
        }
        error(r.reason ?: tr("Не получилось"))
    }

    /** Отписаться от источника и убрать его из выбранных. */
    fun dropSource(pageId: String) {
        unfollow(pageId)
        settingsStore.update { st -> st.copy(pickedSources = st.pickedSources.filter { it.pageId != pageId }) }
    }

    /** Отметить, что про источники уже спрашивали. */
    fun markSourcesAsked() {
        settingsStore.update { it.copy(sourcesAsked = true) }
    }

    // ── Стикерпаки ──
    val myPacks: List<StickerPack> get() = settingsStore.state.value.stickerPacks

    /** Собрать свой пак из уже загруженных файлов (чанки ложатся в блоб-стор, как любое медиа). */
    suspend fun createPack(title: String, kind: PackKind, files: List<PackFile>): StickerPack? = withContext(Dispatchers.Default) {
        // A file that fails the pack rules throws and stops the whole batch, so no pack is saved.
        // Chunks for files before it are already stored.
        val items = files.map { packItem(kind, it) }
        val now = now()
        // The title is trimmed and cut to 40 characters. A blank title becomes the default name.
        val pack = StickerPack(id = StickerPack.newId(), title = title.trim().ifEmpty { tr("Новый пак") }.take(40),
            animated = kind == PackKind.MOTION, items = items, createdAt = now, updatedAt = now)
        settingsStore.update { it.copy(stickerPacks = (it.stickerPacks + pack).take(PackRules.PACK_CAP)) }
        // На свои другие устройства пак уезжает ссылками на чанки, а не байтами.
        syncOut(SyncPacket(deviceId, "pack", packJson = wireJson.encodeToString(StickerPack.serializer(), pack)))
        pack
    }

    /** Доложить стикеров в свой пак. */
    suspend fun addToPack(pack: StickerPack, files: List<PackFile>): StickerPack? = withContext(Dispatchers.Default) {
        // The pack is matched by id, and new items use the pack's own kind.
        val updated = pack.copy(items = pack.items + files.map { packItem(pack.kind, it) }, updatedAt = now())
        settingsStore.update { s ->
            s.copy(stickerPacks = s.stickerPacks.map { if (it.id == pack.id) updated else it })
        }
        updated
    }

    suspend fun removeFromPack(pack: StickerPack, itemId: String): StickerPack? = withContext(Dispatchers.Default) {
        val updated = pack.copy(items = pack.items.filterNot { it.id == itemId }, updatedAt = now())
        settingsStore.update { s ->
            s.copy(stickerPacks = s.stickerPacks.map { if (it.id == pack.id) updated else it })
        }
        updated
    }

    /** Байты — в blob-стор чанками, а в пак уезжает ссылка. */
    private fun packItem(kind: PackKind, f: PackFile): PackItem {
        // checkFile returns a message only when the file breaks the rules for this kind. The error
        // names the file.
        PackRules.checkFile(kind, f.mime, f.bytes.size)?.let { error("${f.name}: $it") }
        val blob = Chunker.encrypt(f.bytes)
        for ((id, data) in blob.chunks) chunks.put(id, data, Long.MAX_VALUE, account.peerId)
        mesh.publishChunks(blob.chunks)   // друзья берут чанки с нас, пока мы онлайн
        // The stored name is cut to 80 characters.
        val ref = MediaRef(
            kind = StickerPack.kindOf(f.mime), mime = f.mime, name = f.name.take(80),
            sizeBytes = f.bytes.size.toLong(), key = b64(blob.key),
            chunks = blob.chunks.map { it.first }, w = f.w, h = f.h)
        synchronized(mediaCache) {
            mediaCache.put(ref.chunks.first(), f.bytes); mediaCache.bytes += f.bytes.size
        }
        return PackItem(id = StickerPack.newId(), media = ref)
    }
}
