package com.velrotix.klich.common.model

import com.velrotix.klich.common.crypto.Crypto
import kotlinx.serialization.Serializable

/**
 * Обёртка, в которой сообщение уходит в сеть.
 */
@Serializable
data class Envelope(
    val id: String,
    val to: String,
    val ts: Long,
    val ttl: Long,
    val ackHash: String,
    val eph: String,
    val ct: String,
    val hops: Int = 0,
    val pow: Long = 0,
) {
    /** Данные для PoW: поля конверта и sha256 от ct. */
    fun powData(): ByteArray =
        "env/v1\n$id\n$to\n$ts\n$ttl\n$ackHash\n$eph\n${Crypto.sha256Hex(ct.toByteArray())}".toByteArray()
}
