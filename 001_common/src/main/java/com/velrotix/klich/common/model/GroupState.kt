package com.velrotix.klich.common.model

import kotlinx.serialization.Serializable

/**
 * One group's state: its members with their roles and the write policy.
 * Group chats are addressed as "g:<id>".
 */
@Serializable
data class GroupState(
    val id: String,
    val title: String,
    val about: String = "",
    val photo: MediaRef? = null,
    val members: List<GroupMember>,
    /** If true, only admins may write. */
    val onlyAdminsWrite: Boolean = false,
    val version: Long = 1,
    val updatedBy: String,
    val updatedAt: Long,
) {
    val chatId: String get() = "g:$id"
    /**
     * Null when no member has role "owner"; if several do, the first in list order wins.
     */
    val owner: String? get() = members.firstOrNull { it.role == "owner" }?.peerId

    fun member(peerId: String) = members.firstOrNull { it.peerId == peerId }
    fun roleOf(peerId: String) = member(peerId)?.role
    fun isAdmin(peerId: String) = roleOf(peerId).let { it == "owner" || it == "admin" }
    /**
     * A non-member can never write; for members the admin check applies only when onlyAdminsWrite
     * is set.
     */
    fun canWrite(peerId: String) = member(peerId) != null && (!onlyAdminsWrite || isAdmin(peerId))

    companion object {
        fun isGroupChat(chat: String) = chat.startsWith("g:")
        // A chat without the "g:" prefix comes back unchanged.
        fun idOf(chat: String) = chat.removePrefix("g:")
    }
}
