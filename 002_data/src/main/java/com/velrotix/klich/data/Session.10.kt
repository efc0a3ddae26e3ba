package com.velrotix.klich.data

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.model.GroupState
import com.velrotix.klich.common.model.Like
import com.velrotix.klich.common.model.Page
import com.velrotix.klich.common.model.Post
import com.velrotix.klich.common.model.Profile
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.now
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.Attachment
import com.velrotix.klich.data.model.ContactStatus
import com.velrotix.klich.net.mesh.MeshNode
import com.velrotix.klich.net.proto.Frame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Session(
    internal val account: WalletAccount,
    internal val settingsStore: SettingsStore,
    private val scope: CoroutineScope,
    private val contacts: ContactStore,
    private val mesh: MeshNode,
) {

    /* Set while a founder lookup is running, so that only one runs at a time. */
    @Volatile private var founderLookup = false

    private companion object

    /** Follows the founder's page automatically, once a node is reachable. */
    internal fun followFounder() {
        if (settingsStore.value.founderFollowed4) return
        if (founderLookup) return
        // Without a reachable node peer nothing is started and the flag stays clear.
        if (!mesh.peersFlow.value.any { it.isNode }) return
        founderLookup = true
        scope.launch {
            try {
                val page = findPage("founder")
                // Page id wins over the ledger entry. If neither is found the coroutine returns
                // without setting the flag, so a later call retries.
                val founder = page?.id ?: ledger.lookup("founder")?.peerId ?: return@launch
                // Checked again after the suspending lookups, in case another call already
                // finished meanwhile.
                if (settingsStore.value.founderFollowed4) return@launch
                // The user's own id, or a founder page the user owns, is never followed, but the
                // flag is still set below.
                if (founder != account.peerId && page?.owner != account.peerId) follow(founder)
                // Marked done only when the subscription really happened (or is not needed):
                // a miss leaves the flag clear and a later call tries again.
                settingsStore.update {
                    // All four flags are set together, though only founderFollowed4 is read here.
                    it.copy(
                        founderFollowed = true,
                        founderFollowed2 = true,
                        founderFollowed3 = true,
                        founderFollowed4 = true,
                    )
                }
            } finally {
                // Cleared on every exit, including an exception or early return, so the next call
                // is not blocked.
                founderLookup = false
            }
        }
    }

    /**
     * Публикует число друзей (принятые контакты кроме себя) в профиль и синхронизирует.
     */
    internal fun syncFriendsCount() {
        val friends = contacts.state.value.count { it.status == ContactStatus.ACCEPTED && it.peerId != account.peerId }
        val cur = settingsStore.value.profile
        // An unchanged count returns early, with no profile write, share or sync.
        if (cur.friends == friends) return
        val next = cur.copy(friends = friends, updatedAt = now())
        settingsStore.update { it.copy(profile = next) }
        shareProfile()
        syncOut(SyncPacket(deviceId, "profile", profileJson = wireJson.encodeToString(Profile.serializer(), next)))
    }

    /**
     * Ник автора поста, заверенный через verifiedNick; пустой ник заменяется началом
     * адреса автора.
     */
    fun postNick(post: Post): String = verifiedNick(post.author, post.nick.ifBlank { post.author.take(6) })

    // ── посты

    suspend fun publish(text: String, files: List<Attachment> = emptyList(), replyTo: String? = null, page: String? = null): Post =
        withContext(Dispatchers.Default) { publishBody(text, replyTo, files, this@Session, page) }

    suspend fun editPost(post: Post, text: String): Post = withContext(Dispatchers.Default) { editPostBody(text, post, this@Session) }

    /** Включает или выключает комментарии на странице. */
    suspend fun setCommentsOff(pageId: String, off: Boolean) = withContext(Dispatchers.Default) { setCommentsOffBody(pageId, this@Session, off) }

    internal fun kindOf(mime: String): String = when {
        // Must precede the generic "image/" case, or GIFs would be classed as "image".
        mime == "image/gif" -> "gif"
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> "file"
    }

    /**
     * Переслать пост (+ медиа) в чат — лично контакту или в группу. Ник исходного
     * автора передаётся с каждым сообщением.
     */
    suspend fun forwardPost(post: Post, toChat: String) = withContext(Dispatchers.Default) {
        val sign = postNick(post)
        val isGroup = GroupState.isGroupChat(toChat)
        // Group chats need no contact entry, so a null dst selects the group path. An unknown
        // personal chat throws before anything is sent.
        val dst = if (isGroup) null else (contacts.get(toChat) ?: error(tr("Чат не найден")))
        // Blank text is skipped. The text goes first, then each media ref as its own message.
        if (post.text.isNotBlank()) {
            if (dst == null) sendToGroup(toChat, "text", post.text, fwdSign = sign)
            else send(dst, "text", post.text, fwdSign = sign)
        }
        for (ref in post.allMedia) {
            if (dst == null) sendToGroup(toChat, "media", mediaRef = ref, fwdSign = sign)
            else send(dst, "media", mediaRef = ref, fwdSign = sign)
        }
    }

    suspend fun like(postId: String, on: Boolean) = withContext(Dispatchers.Default) {
        // A missing reply or any frame other than SocialAck counts as no connection.
        val ack = mesh.nodeRequest { nodeId -> Frame.LikePub(nodeId, Like.create(account, postId, on)) }
            as? Frame.SocialAck ?: error(tr("Нет связи с узлом"))
        if (!ack.ok) error(ack.reason ?: tr("Не получилось"))
    }

    // ── публичные страницы и группы

    suspend fun createPage(title: String, about: String, handle: String, photo: ByteArray): Page =
        withContext(Dispatchers.Default) { createPageBody(title, handle, this@Session, about, photo) }

    /** Обновить публичную страницу. */
    suspend fun updatePage(page: Page, title: String, about: String, handle: String, photo: ByteArray) = withContext(Dispatchers.Default) {
        updatePageBody(handle, photo, page, this@Session, title, about)
    }

}
