package com.velrotix.klich.data

import com.velrotix.klich.common.model.GroupState
import com.velrotix.klich.common.model.SyncPacket

/**
 * Удалить сообщения из диалога. В группе удаляет каждый у себя; «для всех» рассылает участникам
 * (свои — всем, любое — только владельцу/админу).
 * В личном чате «для всех» отправляет собеседнику `delete`-сигнал.
 */
internal suspend fun Session.deleteMessagesBody(ids: List<String>, peerId: String, forEveryone: Boolean) {
    if (ids.isEmpty()) return
    if (GroupState.isGroupChat(peerId)) {
        val g = groups.get(GroupState.idOf(peerId))?.state ?: return
        // For everyone, a group member forwards only their own messages, while an admin forwards
        // any; an id missing locally counts as not theirs.
        val toRemote = if (forEveryone) ids.filter { id ->
            val m = messages.get(peerId, id); (m?.mine == true) || g.isAdmin(account.peerId)
        } else ids
        // Local removal and device sync always use all ids, whatever is forwarded.
        messages.remove(peerId, ids)
        syncOut(SyncPacket(deviceId, kind = "delete", chat = peerId, refs = ids))
        if (forEveryone && toRemote.isNotEmpty()) groupBroadcast(g, "delete", refs = toRemote)
        return
    }
    messages.remove(peerId, ids)
    syncOut(SyncPacket(deviceId, kind = "delete", chat = peerId, refs = ids))  // все устройства
    val c = contacts.get(peerId)
    // No delete is sent for the self-chat or a peer missing from contacts.
    if (forEveryone && c != null && peerId != account.peerId) send(c, "delete", refs = ids, record = false)
}
