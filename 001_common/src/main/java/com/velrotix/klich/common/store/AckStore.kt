/*
 * Keeps secrets by id with an expiry; lists recent ones, purges expired.
 */
package com.velrotix.klich.common.store

import kotlin.Pair

interface AckStore {
    fun put(id: String, secret: ByteArray, expiresAt: Long)
    fun get(id: String): ByteArray?
    fun recent(limit: Int): List<Pair<String, ByteArray>>
    fun purgeExpired(now: Long)
}
