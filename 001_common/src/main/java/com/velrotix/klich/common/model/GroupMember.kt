/*
 * Serializable record of one group member: peer id, nick, two public keys, role.
 */
package com.velrotix.klich.common.model

import kotlinx.serialization.Serializable

/**
 * Role defaults to "member"; GroupRules also checks for "owner" and "admin".
 */
@Serializable
data class GroupMember(
    val peerId: String,
    val nick: String,
    val sigPub: String,
    val encPub: String,
    val role: String = "member",
)
