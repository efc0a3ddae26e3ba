package com.velrotix.klich.common.model

import kotlinx.serialization.Serializable

/**
 * Own-device sync, sealed to the account's own key. [kind] says which of the other fields the
 * receiving device reads.
 */
@Serializable
data class SyncPacket(
    val device: String,
    val kind: String,
    val msgs: List<SyncMsg> = emptyList(),
    val contacts: List<SyncContact> = emptyList(),
    val chat: String? = null,
    val refs: List<String> = emptyList(),
    val text: String? = null,
)
