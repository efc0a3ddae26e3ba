/*
 * Serializable ledger block whose SHA-256 hex hash covers a newline-joined text of every field
 * except hash and sig.
 */
package com.velrotix.klich.common.ledger

import com.velrotix.klich.common.crypto.Crypto
import kotlinx.serialization.Serializable

@Serializable
data class Block(
    val height: Long,
    val prev: String,
    val ts: Long,
    val validator: String,
    val validatorPub: String,
    val txs: List<Tx>,
    val validators: List<String> = emptyList(),
    val hash: String = "",
    val sig: String = ""
) {
    /**
     * Transactions enter only by id, comma-joined; an empty list leaves that line blank.
     */
    fun hashString(): String =
        "block/v1\n$height\n$prev\n$ts\n$validator\n$validatorPub\n${validators.joinToString(",")}\n${txs.joinToString(",") { it.id }}"

    /**
     * Kotlin's toByteArray encodes the text as UTF-8.
     */
    fun computeHash(): String = Crypto.sha256Hex(hashString().toByteArray())
}
