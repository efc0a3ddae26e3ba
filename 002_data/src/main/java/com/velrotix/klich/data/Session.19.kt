package com.velrotix.klich.data

import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.model.GroupState
import com.velrotix.klich.common.model.SyncContact
import com.velrotix.klich.common.model.SyncMsg
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.toHex
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.local.GroupStore
import com.velrotix.klich.data.local.MessageStore
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.ChatMessage
import com.velrotix.klich.data.model.Contact
import com.velrotix.klich.data.model.MessageStatus
import com.velrotix.klich.data.model.NetMode
import com.velrotix.klich.data.model.Settings
import com.velrotix.klich.data.model.ThemeMode
import com.velrotix.klich.net.link.PeerAddress
import com.velrotix.klich.net.mesh.PeerInfo
import com.velrotix.klich.net.proto.Frame
import com.velrotix.klich.stickers.StickerPack
import kotlin.jvm.internal.Ref

class Session(
    val settingsStore: SettingsStore,
    private val contacts: ContactStore,
    private val messages: MessageStore,
    private val groups: GroupStore,
) {
    private fun sendHistory() {
        settingsStore.value.keyChanges.forEach {
            syncOut(SyncPacket(did = deviceId, op = "keychange", text = it), SYNC_TTL_MS)
        }
        // Слияния: берутся только пары вида «a>b».
        settingsStore.value.merges.forEach { pair ->
            val parts = pair.split('>')
            // Entries such as "a>b>c" or entries with no '>' split into other counts and are
            // skipped.
            if (parts.size == 2)
                syncOut(SyncPacket(did = deviceId, op = "merge", from = parts), SYNC_TTL_MS)
        }
        // Подписки: не больше 500 за пакет.
        val fav = settingsStore.value.following
        // Follows past the first 500 are not sent.
        if (fav.isNotEmpty())
            syncOut(SyncPacket(did = deviceId, op = "follow", text = "all",
                from = fav.take(500)), SYNC_TTL_MS)
        val all = contacts.state.value.map { it.toSync() }
        groups.state.value.forEach { g ->
            syncOut(SyncPacket(did = deviceId, op = "group",
                text = wireJson.encodeToString(GroupState.serializer(), g.state)), SYNC_TTL_MS)
        }
        // История: по 300 последних сообщений каждого чата; пачка сбрасывается
        // до того, как её JSON превысит SYNC_BUDGET.
        val batch = ArrayList<SyncMsg>()
        // These are mutable holders that sendHistoryFlush receives, so it can change the running
        // size and the first flag that the loop reads next.
        val size = Ref.IntRef()
        val first = Ref.BooleanRef()
        first.element = true
        // takeLast(300) returns the whole chat when it has fewer than 300 messages.
        for (chatId in messages.chatIds()) for (m in messages.all(chatId).takeLast(300)) {
            val sm = m.toSync()
            // Counts JSON characters, not UTF-8 bytes.
            val len = wireJson.encodeToString(SyncMsg.serializer(), sm).length
            // Flushes the pending batch before adding a message that would push its JSON past
            // SYNC_BUDGET, so each batch stays under it.
            if (size.element + len > SYNC_BUDGET) sendHistoryFlush(batch, first, this, all, size)
            batch += sm; size.element += len
        }
        // Sends whatever the loop left in the batch after the last flush.
        sendHistoryFlush(batch, first, this, all, size)
    }

    /**
     * Equal ranks count as the same progress, for example SENT and RECEIVED are both 1. A higher
     * rank means further along, so DELIVERED (2) is ahead of SENT (1).
     */
    private fun rank(s: MessageStatus) = when (s) {
        MessageStatus.FAILED, MessageStatus.SENDING -> 0
        MessageStatus.SENT, MessageStatus.RECEIVED -> 1
        MessageStatus.DELIVERED, MessageStatus.SEEN -> 2
        MessageStatus.READ -> 3
    }

    private fun ChatMessage.toSync() = SyncMsg(
        id, chat, mine, ts, type,
        text, media, amount, status.name,
        envelopeId, ackHash, edited, fwd,
        from, reply)

    private fun Contact.toSync() = SyncContact(
        peerId, nick, sigPub, encPub,
        status.name, addedAt, nodes, profile)

    /**
     * 8 random bytes give a 16-character hex salt.
     */
    private fun Settings.withSalt(): Settings =
        copy(sendSalt = Crypto.randomBytes(8).toHex())

    private fun Settings.asMigrated(): Settings = copy(migrated = true)

    private fun Settings.raised(): Settings = copy(netMode = NetMode.NORMAL)

    // Узел из списка медленных.
    private fun PeerInfo.isSlowNode(slow: Set<String>): Boolean = isNode && slow.contains(peerId)

    private fun Settings.soundOn(b: Boolean): Settings = copy(notifySound = b)

    private fun Settings.vibrateOn(b: Boolean): Settings = copy(notifyVibrate = b)

    private fun Settings.wifi(b: Boolean): Settings = copy(wifiDirect = b)

    private fun Settings.bluetooth(b: Boolean): Settings = copy(bluetooth = b)

    private fun Settings.backdrop(slug: String): Settings = copy(chatBackdrop = slug)

    private fun Settings.lang(tag: String): Settings = copy(language = tag)

    private fun Settings.withTheme(t: ThemeMode): Settings = copy(themeMode = t)

    private fun Settings.withPalette(id: String): Settings = copy(palette = id)

    /**
     * distinct() keeps the first occurrence, so re-adding a known address leaves the list and its
     * order unchanged.
     */
    private fun Settings.withNode(a: PeerAddress): Settings =
        copy(nodes = (nodes + a.toString()).distinct())

    /**
     * Drops the address from both the configured nodes and the learned nodes.
     */
    private fun Settings.withoutNode(addr: String): Settings =
        copy(nodes = nodes - addr, learnedNodes = learnedNodes - addr)

    private fun PeerInfo.isAt(addr: String): Boolean = address == addr

    // Прогресс загрузки медиа не показывается.
    private fun ignoreProgress(progress: Float) = Unit

    private fun ChatMessage.isMine(): Boolean = mine

    /**
     * Frame.ImportSearch takes the id first, unlike this function's parameters.
     */
    private fun importSearch(platform: String, q: String, id: String): Frame =
        Frame.ImportSearch(id, platform, q)

    private fun Settings.withoutSource(pageId: String): Settings =
        copy(pickedSources = pickedSources.filter { it.pageId != pageId })

    private fun Settings.sourcesAskedOn(): Settings = copy(sourcesAsked = true)

    private fun packPub(p: StickerPack, id: String): Frame = Frame.PackPub(id, p)

    // Новый набор встаёт первым, уже известный заменяется на месте.
    private fun Settings.keepingPack(p: StickerPack): Settings {
        val at = stickerPacks.indexOfFirst { it.id == p.id }
        return copy(stickerPacks =
            if (at < 0) listOf(p) + stickerPacks
            else stickerPacks.toMutableList().also { it[at] = p })
    }

    private fun Settings.withoutPack(id: String): Settings =
        copy(stickerPacks = stickerPacks.filter { it.id != id })
}

/**
 * This is 48 × 1024 = 49,152 characters.
 */
private const val SYNC_BUDGET = 49_152

// 48 часов.
private const val SYNC_TTL_MS = 172_800_000L
