/*
 * Keeps an unlocked master seed and derives each purpose's key pair on first request, caching it,
 * while the storage key is recomputed on each call. close() zeroes the caller's own seed array in
 * place.
 */
package com.velrotix.klich.common.crypto

import java.security.KeyPair
import java.util.concurrent.ConcurrentHashMap

/** Мастер-сид в памяти. Дочерние ключи - по запросу, кеш живёт до close(). */
class UnlockedKeyVault(private val masterSeed: ByteArray, private val keyVault: KeyVault) : AutoCloseable {
    private val cache = ConcurrentHashMap<KeyPurpose, KeyPair>()
    fun keyPair(purpose: KeyPurpose): KeyPair = cache.computeIfAbsent(purpose) { keyVault.deriveKeyPair(masterSeed, it) }
    fun storageKey(): ByteArray = keyVault.deriveStorageKey(masterSeed)
    override fun close() { cache.clear(); masterSeed.fill(0) }
}
