package com.velrotix.klich.common.ledger

import kotlinx.serialization.Serializable

/** Тело переноса ника: переносит nick на другой peer_id вместе с его ключами. */
@Serializable
data class MoveBody(val nick: String, val to: String, val toSigPub: String, val toEncPub: String)
