/*
 * Serializable record of ratchet state, holding root, send and receive chain keys and the peer
 * ephemeral value as hex strings, plus send and receive counters.
 */
package com.velrotix.klich.common.storage

import kotlinx.serialization.Serializable

/**
 * Private visibility limits this class and its properties to this file.
 */
@Suppress("ktlint:standard:filename")
@Serializable
private data class RatchetStateDto(
    private val rootKeyHex: String,
    private val sendChainKeyHex: String,
    private val recvChainKeyHex: String,
    private val sendCounter: Long,
    private val recvCounter: Long,
    private val peerEphemeralHex: String,
)
