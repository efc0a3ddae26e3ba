/*
 * Leaves a group chat by announcing the leave, storing the group with this account removed and
 * marked as left, then syncing that stored state to other devices.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.model.GroupState
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.data.local.GroupEntry

internal suspend fun Session.leaveGroupAction(chatId: String) {
    // An unknown chat id returns silently.
    val g = group(chatId) ?: return
    // An owner may leave only as the sole member. An owner in a three-member group is refused.
    if (g.owner == account.peerId && g.members.size != 1) {
        throw IllegalArgumentException(tr("Владелец не может выйти — сначала передайте группу или удалите участников"))
    }
    groupBroadcast(g, "group_leave")
    groups.upsert(
        GroupEntry(
            g.copy(members = g.members.filter { it.peerId != account.peerId }),
            left = true,
        ),
    )
    // Reads back the entry that was just upserted, so the synced state is the stored one.
    syncOut(SyncPacket(deviceId, "group", text = wireJson.encodeToString(GroupState.serializer(), groups.get(g.id)!!.state)))
}
