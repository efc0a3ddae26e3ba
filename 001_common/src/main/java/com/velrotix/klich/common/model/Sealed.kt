package com.velrotix.klich.common.model

import kotlinx.serialization.Serializable

/**
 * Запечатанный конверт.
 * - [payload]   зашифрованное содержимое;
 * - [sigPub]    публичный ключ подписавшего;
 * - [sig]       подпись;
 * - [ackSecret] токен квитанции доставки.
 */
@Serializable
data class Sealed(
    val payload: String,
    val sigPub: String,
    val sig: String,
    val ackSecret: String,
)
