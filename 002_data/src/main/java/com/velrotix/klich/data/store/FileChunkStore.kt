package com.velrotix.klich.data.store

import com.velrotix.klich.common.now
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.storage.atomicWrite
import com.velrotix.klich.common.storage.atomicWriteBytes
import com.velrotix.klich.common.store.ChunkStore
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okio.FileSystem
import okio.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Capacity-bounded chunk storage: files on disk, index in memory (restored
 * from `index.json` at startup so everything survives restarts).
 *
 * Eviction: LRU by `lastAccess` among chunks with `keepUntil != Long.MAX_VALUE`.
 *
 * Owner accounting is incremental ([usageOf] is O(1)).
 */
class FileChunkStore(
    private val dir: Path,
    private val capacityBytes: Long = 1024 * 1024 * 1024,
    private val fs: FileSystem = FileSystem.SYSTEM,
) : ChunkStore {
    private val index = ConcurrentHashMap<String, ChunkMeta>()
    private val byOwner = ConcurrentHashMap<String, AtomicLong>()
    private val total = AtomicLong()
    @Volatile private var dirty = false
    private val indexPath = dir / "index.json"
    private val serializer = MapSerializer(String.serializer(), ChunkMeta.serializer())

    init {
        fs.createDirectories(dir)
        // Restore the index; drop entries whose files are gone.
        val loaded = runCatching {
            // A missing or undecodable index file yields an empty map, so the store starts empty
            // instead of failing.
            wireJson.decodeFromString(serializer, fs.read(indexPath) { readUtf8() })
        }.getOrDefault(emptyMap())
        for ((id, meta) in loaded) {
            // Only ids that pass the check reach fileOf, whose require would otherwise throw
            // inside init for a bad entry in index.json.
            if (isStorableId(id) && fs.exists(fileOf(id))) track(id, meta)
        }
    }

    override fun has(id: String): Boolean = index.containsKey(id)

    override fun get(id: String): ByteArray? {
        if (!has(id)) return null
        // A file that cannot be read is dropped from the index and the totals, so later has()
        // calls return false.
        return runCatching { fs.read(fileOf(id)) { readByteArray() } }.getOrNull().also {
            if (it == null) {
                untrack(id)
            } else {
                index.computeIfPresent(id) { _, m -> m.copy(lastAccess = now()) } // LRU touch
                dirty = true
            }
        }
    }

    // Synchronized on the store instance: eviction (makeRoom) and the final
    // accounting (track) must be one atomic step, otherwise parallel puts
    // would overshoot the capacity.
    @Synchronized
    override fun put(id: String, data: ByteArray, keepUntil: Long, owner: String): Boolean {
        val existing = index[id]
        if (existing != null) {
            // Never lower an existing chunk's keepUntil.
            if (keepUntil > existing.keepUntil) index[id] = existing.copy(keepUntil = keepUntil)
            dirty = true
            return true
        }
        // Checked before makeRoom so a rejected id never evicts anything.
        if (!isStorableId(id)) return false
        if (!makeRoom(data.size.toLong())) return false
        atomicWriteBytes(fs, fileOf(id), data)
        track(id, ChunkMeta(data.size.toLong(), keepUntil, owner, now()))
        dirty = true
        return true
    }

    override fun usageOf(owner: String): Long = byOwner[owner]?.get() ?: 0L

    /** Expired chunks go away entirely. */
    @Synchronized
    override fun purgeExpired(now: Long) {
        // filterValues builds a copy, so deleting while iterating is fine. A chunk with keepUntil
        // equal to now survives.
        index.filterValues { it.keepUntil < now }.keys.forEach(::delete)
    }

    /** Persists the index if it changed. */
    @Synchronized
    override fun flush() {
        if (!dirty) return
        atomicWrite(fs, indexPath, wireJson.encodeToString(serializer, HashMap(index)))
        dirty = false
    }

    private fun makeRoom(size: Long): Boolean {
        // With 1 GiB capacity, 1000 MiB used and a 30 MiB put, chunks are evicted until usage is
        // at most 994 MiB.
        if (total.get() + size <= capacityBytes) return true
        // Chunks with keepUntil == Long.MAX_VALUE are never evicted; the rest go oldest lastAccess
        // first.
        val victims = index.entries
            .filter { it.value.keepUntil != Long.MAX_VALUE }
            .sortedBy { it.value.lastAccess }
        for (v in victims) {
            delete(v.key)
            if (total.get() + size <= capacityBytes) return true
        }
        return false
    }

    private fun delete(id: String) {
        runCatching { fs.delete(fileOf(id)) }
        untrack(id)
        dirty = true
    }

    private fun track(id: String, meta: ChunkMeta) {
        index[id] = meta
        total.addAndGet(meta.size)
        meta.owner?.let { byOwner.computeIfAbsent(it) { AtomicLong() }.addAndGet(meta.size) }
    }

    private fun untrack(id: String) {
        // Unknown ids return early, so a second untrack does not subtract the size twice.
        val meta = index.remove(id) ?: return
        total.addAndGet(-meta.size)
        meta.owner?.let { byOwner[it]?.addAndGet(-meta.size) }
    }

    // The id and its shard prefix each become a single path segment below dir.
    private fun isStorableId(id: String): Boolean = isPlainSegment(id) && isPlainSegment(id.take(2))

    private fun isPlainSegment(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." && '/' !in name && '\\' !in name

    private fun fileOf(id: String): Path {
        require(isStorableId(id)) { "invalid chunk id" }
        // Id "ab12" is stored at dir/ab/ab12, and a one-character id "a" at dir/a/a.
        val sub = dir / id.take(2) // shard to keep directories small
        if (!fs.exists(sub)) fs.createDirectories(sub)
        return sub / id
    }
}
