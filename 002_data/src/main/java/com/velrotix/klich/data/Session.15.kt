package com.velrotix.klich.data

import android.content.Context
import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.model.Envelope
import com.velrotix.klich.common.model.GroupMember
import com.velrotix.klich.common.model.GroupRules
import com.velrotix.klich.common.model.GroupState
import com.velrotix.klich.common.model.MediaRef
import com.velrotix.klich.common.model.Payload
import com.velrotix.klich.common.model.ReplyRef
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.now
import com.velrotix.klich.common.seal.Sealer
import com.velrotix.klich.common.toHex
import com.velrotix.klich.common.unb64
import com.velrotix.klich.data.local.GroupEntry
import com.velrotix.klich.data.local.GroupStore
import com.velrotix.klich.data.local.MessageStore
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.ChatMessage
import com.velrotix.klich.data.model.MessageStatus
import com.velrotix.klich.data.model.Notice
import com.velrotix.klich.net.mesh.MeshNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow

class Session(val account: WalletAccount, relayUrl: String, ctx: Context) {
    val settingsStore = SettingsStore(ctx)
    /**
     * SupervisorJob keeps one failed media load from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val messages = MessageStore(ctx, account.privateKey)
    val groups = GroupStore(ctx)

    private val mesh = MeshNode(ctx, account, onEnvelope = {})

    private val _notices = MutableSharedFlow<Notice>()

    private companion object

    /** Удаляет группу: владелец расформировывает её для участников, остальные выходят; затем чат стирается здесь и на своих устройствах. */
    suspend fun deleteGroup(chatId: String) = withContext(Dispatchers.Default) {
        val g = group(chatId) ?: return@withContext
        if (!groupLeft(chatId)) {
            // Владелец, у которого есть другие участники, расформировывает группу для всех, остальные выходят.
            if (g.owner == account.peerId && g.members.size > 1) {
                // To disband, the owner publishes a higher version listing only itself, with the
                // old members as previous, so every former member receives it.
                val me = g.members.filter { it.peerId == account.peerId }
                publishGroup(g.copy(members = me, version = g.version + 1, updatedBy = account.peerId,
                    updatedAt = now()), g.members)
            } else leaveGroup(chatId)
        }
        // This comes after publishing, which had stored the new state, so the local entry is gone
        // either way.
        groups.remove(g.id)
        messages.deleteChat(chatId)
        syncOut(SyncPacket(deviceId, "clear", null, null, chatId))
    }

    /** Публикует новое состояние группы (участникам) и дублирует его на свои устройства. */
    internal fun publishGroup(g: GroupState, previous: List<GroupMember>) {
        groups.upsert(GroupEntry(g))
        val text = wireJson.encodeToString(GroupState.serializer(), g)
        // Шлём и текущим, и прежним участникам, чтобы исключённые узнали о своём исключении.
        (g.members + previous).distinctBy { it.peerId }.filter { it.peerId != account.peerId }.forEach {
            sealTo(it.peerId, it.encPub, "group", text = text, group = g.id)
        }
        syncOut(SyncPacket(deviceId, "group", text = text))
    }

    private suspend fun sendToGroup(
        chatId: String, type: String,
        text: String? = null, media: MediaRef? = null, fwd: String? = null, reply: ReplyRef? = null,
    ) = withContext(Dispatchers.Default) {
        val g = group(chatId) ?: return@withContext
        // Every member gets the same msgId, so their copies share one id and the duplicate check
        // on receipt matches them.
        val msgId = toHex(Crypto.randomBytes(12))
        g.members.filter { it.peerId != account.peerId }.forEach {
            sealTo(it.peerId, it.encPub, type, text = text, media = media, group = g.id, msgId = msgId,
                fwd = fwd, reply = reply)
        }
    }

    private fun groupBroadcast(g: GroupState, type: String, text: String? = null, refs: List<String> = emptyList()) {
        g.members.filter { it.peerId != account.peerId }.forEach {
            sealTo(it.peerId, it.encPub, type, text = text, refs = refs, group = g.id)
        }
    }

    private fun sealTo(
        peerId: String, encPub: String, type: String, text: String? = null, media: MediaRef? = null,
        refs: List<String> = emptyList(), group: String? = null, msgId: String = toHex(Crypto.randomBytes(12)),
        fwd: String? = null, reply: ReplyRef? = null,
    ): Envelope {
        val p = Payload(type, account.peerId, msgId, now(), text = text, media = media, refs = refs,
            group = group, fwd = fwd, reply = reply)
        val env = Sealer.seal(account, peerId, encPub.unb64(), p).envelope
        mesh.submitEnvelope(env)
        return env
    }

    private fun onGroupState(p: Payload, sigPub: String) {
        val next = runCatching { wireJson.decodeFromString(GroupState.serializer(), p.text ?: return) }
            .getOrNull() ?: return
        val cur = groups.get(next.id)?.state
        val prev = cur ?: next                               // без локальной копии подпись сверяем с присланным составом
        // A group not seen before has no stored membership, so the sender's signing key is checked
        // against the membership it sent itself.
        prev.member(p.from)?.takeIf { it.sigPub == sigPub } ?: return
        // The state must name its sender as author, so a member cannot pass on an update signed by
        // someone else.
        if (next.updatedBy != p.from) return
        if (!GroupRules.canApply(cur, next, p.from)) return
        val iAmIn = next.member(account.peerId) != null
        if (cur == null && !iAmIn) return                    // чужая группа — не наша, игнорируем
        // If an update removes this account, the entry is kept but marked left, so onGroupMessage
        // ignores further traffic for it.
        groups.upsert(GroupEntry(next, left = !iAmIn))
        syncOut(SyncPacket(deviceId, "group", text = p.text))
        // Only a first sighting notifies, and that requires being a member.
        if (cur == null) _notices.tryEmit(Notice.NewMessage(next.chatId, next.title, tr("вас добавили в группу")))
    }

    /** Участник сообщил о выходе — убираем его из локального состава группы. */
    private fun onGroupLeave(p: Payload, sigPub: String) {
        val e = groups.get(p.group ?: return) ?: return
        val g = e.state
        g.member(p.from)?.takeIf { it.sigPub == sigPub } ?: return
        val next = g.copy(members = g.members.filter { it.peerId != p.from })
        groups.upsert(e.copy(state = next))
    }

    private fun onGroupMessage(p: Payload, sigPub: String, env: Envelope) {
        val e = groups.get(p.group ?: return) ?: return
        val g = e.state
        // The sender must still be listed with this signing key; checked before the left flag.
        val from = g.member(p.from)?.takeIf { it.sigPub == sigPub } ?: return
        if (e.left) return                                   // после выхода групповое молчит
        val chatId = g.chatId
        when (p.type) {
            "edit" -> {
                val targetId = p.refs.firstOrNull() ?: return
                val original = messages.get(chatId, targetId) ?: return
                // Only the author may edit, and only text messages; new text is cut to 8000
                // characters.
                if (original.from != p.from || original.type != "text") return
                messages.replace(original.copy(text = (p.text ?: return).take(8000), edited = true))
                return
            }
            "delete" -> {
                // At most 500 ids per request; members delete their own messages, admins any.
                val del = p.refs.take(500).filter { id ->
                    messages.get(chatId, id)?.from == p.from || g.isAdmin(p.from)
                }
                messages.remove(chatId, del)
                return
            }
            "text", "media", "sticker" -> Unit
            else -> return
        }
        // Write permission applies only to new content, not to edits or deletes.
        if (!g.canWrite(p.from)) return
        // A known or already deleted id is not stored again.
        if (messages.get(chatId, p.msgId) != null || messages.isDeleted(chatId, p.msgId)) return
        val msg = ChatMessage(
            id = p.msgId, chatId = chatId, from = p.from, mine = false,
            ts = minOf(p.ts, now()), type = p.type, text = p.text, media = p.media,
            status = MessageStatus.RECEIVED, envelopeId = env.id, ct = env.ct.take(240), fwd = p.fwd,
            reply = p.reply,
        )
        messages.upsert(msg)
        syncOut(SyncPacket(deviceId, "msg", msgs = listOf(msg.toSync())))
        _notices.tryEmit(Notice.NewMessage(chatId, g.title,
            "${from.nick}: ${p.text ?: "📎 вложение"}"))
        p.media?.let { ref ->
            if (ref.size <= settingsStore.value.autoDownloadMb * 1024L * 1024)
                scope.launch { loadMedia(ref) }
        }
    }

}
