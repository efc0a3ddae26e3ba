package com.velrotix.klich.data

import android.content.Context
import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.model.GroupState
import com.velrotix.klich.common.model.Like
import com.velrotix.klich.common.model.ReplyRef
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.net.mesh.MeshNode
import com.velrotix.klich.net.proto.Frame
import com.velrotix.klich.stickers.PackItem
import com.velrotix.klich.stickers.PackKind
import com.velrotix.klich.stickers.StickerPack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class Session(private val ctx: Context) {
    val account = WalletAccount(ctx)
    private val settingsStore = SettingsStore(ctx)
    // Фоновый scope для сетевых отправок.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)


    private val contacts = ContactStore(ctx)


    // Связь с узлами mesh-сети: запросы к узлу и список пиров.
    val mesh = MeshNode(account, scope, deviceId)


    // Лимит исходящих сообщений чата по контакту.
    private val chatRate = RateLimit(
        limit = (RateLimits.perHour / 2).coerceAtLeast(1), windowMs = 3_600_000L)


    /** Опубликовать набор стикеров на узле; при успехе набор сохраняется у себя. */
    internal suspend fun publishPack(p: StickerPack): StickerPack {
        // A reply that is not a SocialAck, including no reply at all, is reported as no connection
        // to the node.
        val ack = mesh.nodeRequest { publishPackFrame(p, it) } as? Frame.SocialAck
            ?: error(tr("Нет связи с узлом"))
        if (!ack.ok) error(ack.reason ?: tr("Не получилось"))
        // This runs only after the node accepts the pack, so "my packs" never gets a pack the node
        // rejected.
        keepPack(p)
        return p
    }

    // Сохранить набор в «моих паках».
    private fun keepPack(p: StickerPack) = settingsStore.update { keepPackSettings(p, it) }

    /** Поставить чужой набор: проверить подпись, сохранить у себя и сообщить узлу. */
    fun installPack(p: StickerPack) {
        // A pack whose signature fails is dropped silently: nothing is saved or sent to the node.
        if (!p.verify()) return
        keepPack(p)
        mesh.nodeSend(Frame.PackInstall(p.id, true))
    }

    /** Убрать набор из «моих паков» и сообщить узлу. */
    fun removePack(id: String) {
        settingsStore.update { removePackSettings(id, it) }
        mesh.nodeSend(Frame.PackInstall(id, false))
    }

    /** Переместить набор в начало списка (только локально). */
    fun movePackFirst(id: String) = settingsStore.update { movePackFirstSettings(id, it) }

    /** Поиск наборов в каталоге узла; к каждому — число установок. */
    suspend fun findPacks(q: String, kind: PackKind): List<Pair<StickerPack, Int>> {
        val r = mesh.nodeRequest { findPacksFrame(q, kind, it) } as? Frame.PacksFound
            ?: return emptyList()
        // A pack with no install count in the reply is shown with 0.
        return r.packs.filter { it.verify() }.map { it to (r.installs[it.id] ?: 0) }
    }

    /** Набор по id: с узла (с проверкой подписи), иначе из своих наборов. */
    suspend fun packById(id: String): StickerPack? {
        val r = mesh.nodeRequest { packByIdFrame(id, it) } as? Frame.PacksFound
        val fromNode = r?.packs?.firstOrNull { it.id == id && it.verify() }
        if (fromNode != null) {
            // Более свежая версия своего набора — сохранить.
            val mine = myPacks.any { it.id == id && it.ts < fromNode.ts }
            if (mine) keepPack(fromNode)
            return fromNode
        }
        // Иначе — из своих наборов.
        return myPacks.firstOrNull { it.id == id }
    }

    /** Отправить стикер из набора в группу или контакту; код стикера собран из id набора
     * и id элемента. */
    suspend fun sendPackSticker(peerId: String, pack: StickerPack, item: PackItem, reply: ReplyRef?) {
        val code = StickerPack.code(pack.id, item.id)
        // Недавно использованный набор — наверх.
        movePackFirst(pack.id)
        // Group chats skip the contact lookup and the rate limit.
        if (GroupState.isGroupChat(peerId)) {
            sendToGroup(peerId, "sticker", code, item.media, reply = reply)
            return
        }
        // For an unknown contact nothing is sent, but the pack has already been moved to the top.
        val c = contacts.get(peerId) ?: return
        if (peerId != account.peerId) chatRate.check(peerId)  // лимит не для чата с самим собой
        send(c, "sticker", code, item.media, reply = reply)
    }

    // Подписка и отписка: локально, узлу и на свои устройства через синхронизацию.
    fun follow(peerId: String) {
        settingsStore.update { followSettings(peerId, it) }
        sendSub(peerId, true)
        syncOut(SyncPacket(deviceId, "follow", refs = listOf(peerId), value = "1"))
    }

    fun unfollow(peerId: String) {
        settingsStore.update { unfollowSettings(peerId, it) }
        sendSub(peerId, false)
        syncOut(SyncPacket(deviceId, "follow", refs = listOf(peerId), value = "0"))
    }

    private fun onSyncedFollow(pk: SyncPacket) {
        // Ids shorter than 16 or longer than 64 characters are dropped, and at most 500 are kept.
        val ids = pk.refs.filter { it.length in 16..64 }.take(500)
        settingsStore.update { onSyncedFollowSettings(pk, ids, it) }
    }

    /** Отправить узлу подписку (или отписку) на страницу — подписанный лайк с ключом
     *  `sub:<pageId>`. Ошибки глотаются: отметка уже сохранена локально. */
    private fun sendSub(pageId: String, on: Boolean) {
        scope.launch {
            runCatching {
                mesh.nodeRequest { Frame.LikePub(it, Like.create(account, "sub:$pageId", on)) }
            }
        }
    }

    /** Разовая сверка подписок с узлом: пока не сделана и среди пиров есть узел —
     *  отправить узлу все подписки. */
    @Volatile
    private var subsSyncing = false
    internal fun syncSubs() {
        if (settingsStore.value.subsSynced2 || subsSyncing) return
        // With no node among the peers the done flag stays unset, so a later call tries again.
        if (mesh.peersFlow.value.none { it.isNode }) return
        subsSyncing = true
        // This is a snapshot of the subscriptions, so later changes are not part of this pass.
        val all = settingsStore.value.following
        scope.launch {
            try {
                for (id in all) sendSub(id, true)
                // sendSub only launches each send and swallows errors, so the sync is marked done
                // before any reply and even if sends fail.
                settingsStore.update { it.copy(subsSynced2 = true) }
            } finally {
                // The guard is cleared even on failure, so an exception does not block later
                // calls.
                subsSyncing = false
            }
        }
    }

    private companion object
}
