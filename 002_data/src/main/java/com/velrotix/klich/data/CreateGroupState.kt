/*
 * Builds a new group with the current account as owner plus every requested peer that is an
 * accepted contact, then publishes it under a random id.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.i18n.trf
import com.velrotix.klich.common.model.GroupMember
import com.velrotix.klich.common.model.GroupState
import com.velrotix.klich.common.now
import com.velrotix.klich.common.toHex
import com.velrotix.klich.data.model.ContactStatus

/** Creates a group with an initial set of accepted [memberIds]. */
internal suspend fun Session.createGroupState(
    title: String,
    memberIds: List<String>,
    onlyAdminsWrite: Boolean,
): GroupState {
    // Trimming comes before the 64-character cut, so an all-space title ends up empty and fails
    // the check below.
    val name = title.trim().take(64)
    require(name.isNotEmpty()) { tr("Назовите группу") }
    val me = account.card()
    val members = buildList {
        add(GroupMember(me.peerId, account.nick, me.sigPub, me.encPub, "owner"))
        // Duplicates and the account's own id are dropped, and unknown or unaccepted peers are
        // skipped silently.
        memberIds.distinct().filter { it != account.peerId }.forEach { peerId ->
            contacts[peerId]?.takeIf { it.status == ContactStatus.ACCEPTED }
                ?.let { add(GroupMember(it.peerId, it.nick, it.sigPub, it.encPub)) }
        }
    }
    // The owner counts toward the 200 limit.
    require(members.size <= 200) { trf("Не больше {0} участников", 200) }

    val group = GroupState(
        id = Crypto.randomBytes(12).toHex(),
        title = name,
        members = members,
        onlyAdminsWrite = onlyAdminsWrite,
        updatedBy = account.peerId,
        updatedAt = now(),
    )
    publishGroup(group, emptyList())
    return group
}
