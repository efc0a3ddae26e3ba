// Stand-in relay node (not the real node server): in-memory stores for its MeshNode.
package com.velrotix.klich.relay

import com.velrotix.klich.common.model.Envelope
import com.velrotix.klich.common.store.AckStore
import com.velrotix.klich.common.store.ChunkStore
import com.velrotix.klich.common.store.EnvelopeStore
import java.util.concurrent.ConcurrentHashMap

/** Carried envelopes until acked or expired. */
class MemEnvelopeStore : EnvelopeStore {
    private val map = ConcurrentHashMap<String, Envelope>()
    override fun put(env: Envelope): Boolean = map.putIfAbsent(env.id, env) == null
    override fun get(id: String): Envelope? = map[id]
    override fun has(id: String): Boolean = map.containsKey(id)
    override fun remove(id: String) { map.remove(id) }
    override fun ids(limit: Int): List<String> = map.keys.take(limit)
    override fun forRecipient(peerId: String, limit: Int): List<Envelope> =
        map.values.filter { it.to == peerId }.sortedBy { it.ts }.take(limit)
    override fun purgeExpired(now: Long) { map.values.removeIf { it.ttl < now } }
}

/** Chunks with their keep-until time and owner. */
class MemChunkStore : ChunkStore {
    private class Entry(val data: ByteArray, val keepUntil: Long, val owner: String)
    private val map = ConcurrentHashMap<String, Entry>()
    override fun has(id: String): Boolean = map.containsKey(id)
    override fun get(id: String): ByteArray? = map[id]?.data
    override fun put(id: String, data: ByteArray, keepUntil: Long, owner: String): Boolean {
        map[id] = Entry(data, maxOf(keepUntil, map[id]?.keepUntil ?: 0), owner)
        return true
    }
    override fun usageOf(owner: String): Long = map.values.filter { it.owner == owner }.sumOf { it.data.size.toLong() }
    override fun purgeExpired(now: Long) { map.values.removeIf { it.keepUntil < now } }
    override fun flush() {}
}

/** Ack secrets of delivered envelopes, newest last. */
class MemAckStore : AckStore {
    private val map = java.util.Collections.synchronizedMap(LinkedHashMap<String, Pair<ByteArray, Long>>())
    override fun put(id: String, secret: ByteArray, expiresAt: Long) { map[id] = secret to expiresAt }
    override fun get(id: String): ByteArray? = map[id]?.first
    override fun recent(limit: Int): List<Pair<String, ByteArray>> =
        synchronized(map) { map.entries.toList().takeLast(limit).map { it.key to it.value.first } }
    override fun purgeExpired(now: Long) { synchronized(map) { map.values.removeIf { it.second < now } } }
}
