package com.velrotix.klich.common.store

import com.velrotix.klich.common.model.Envelope

/**
 * put can refuse an envelope, so callers must check its result.
 */
interface EnvelopeStore {
    /** Сохранить конверт; возвращает признак того, что он принят. */
    fun put(env: Envelope): Boolean
    fun get(id: String): Envelope?
    fun has(id: String): Boolean
    fun remove(id: String)

    /** id хранимых конвертов, не больше limit. */
    fun ids(limit: Int): List<String>

    /** Конверты, адресованные данному получателю. */
    fun forRecipient(peerId: String, limit: Int = 500): List<Envelope>

    fun purgeExpired(now: Long)
}
