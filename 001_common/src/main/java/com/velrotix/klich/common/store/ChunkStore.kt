package com.velrotix.klich.common.store

/**
 * put records an owner for each chunk so usageOf can total bytes per owner.
 */
interface ChunkStore {
    fun has(id: String): Boolean
    fun get(id: String): ByteArray?
    fun put(id: String, data: ByteArray, keepUntil: Long, owner: String): Boolean

    /** Байты, реально занятые чанками одного владельца. */
    fun usageOf(owner: String): Long

    /** Убрать просроченные чанки. */
    fun purgeExpired(now: Long)

    /** Сохранить накопленные изменения. */
    fun flush()
}
