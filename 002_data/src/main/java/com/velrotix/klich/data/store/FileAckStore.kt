/*
 * Keeps a bounded in-memory map of ids to base64-encoded secrets, each with an expiry and an
 * insertion time, loaded once from a JSON file at construction and written back through
 * atomicWrite. put adds an entry, evicts the oldest entries by insertion time when the map is over
 * max, and flushes at most once per 3000 of now(). purgeExpired flushes on every call. flush
 * serializes a copy of the map under the instance lock.
 */
package com.velrotix.klich.data.store

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.now
import com.velrotix.klich.common.storage.atomicWrite
import com.velrotix.klich.common.store.AckStore
import com.velrotix.klich.common.unb64
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okio.FileSystem
import okio.Path
import okio.buffer
import java.util.concurrent.ConcurrentHashMap

/** Хранилище секретов: id → secret (base64), сохраняется в JSON-файл. */
class FileAckStore(
    private val path: Path,
    private val max: Int = 20_000,
    private val fs: FileSystem = FileSystem.SYSTEM,
) : AckStore {
    private val serializer = MapSerializer(String.serializer(), AckEntry.serializer())
    private val map = ConcurrentHashMap<String, AckEntry>()

    init {
        // A missing or unreadable file leaves the map empty, and the failure is discarded.
        runCatching {
            val txt = fs.source(path).buffer().use { it.readUtf8() }
            map.putAll(wireJson.decodeFromString(serializer, txt))
        }
    }

    override fun put(id: String, secret: ByteArray, expiresAt: Long) {
        map[id] = AckEntry(b64(secret), expiresAt, now())
        // лимит — выбрасываем самые старые
        if (map.size > max) {
            // With max 20000 and 20001 entries, the one entry with the smallest insertion time is
            // removed.
            map.entries.sortedBy { it.value.at }.take(map.size - max).forEach { map.remove(it.key) }
        }
        val t = now(); if (t - lastFlush > 3_000) { lastFlush = t; flush() }   // дебаунс записи на диск
    }

    /**
     * Returns null for an unknown id or for an entry whose text fails to decode.
     */
    override fun get(id: String): ByteArray? = map[id]?.secret?.let { runCatching { unb64(it) }.getOrNull() }

    override fun recent(limit: Int): List<Pair<String, ByteArray>> =
        map.entries.sortedByDescending { it.value.at }.take(limit).map { it.key to unb64(it.value.secret) }

    /**
     * An entry whose expiresAt equals now is kept; only strictly earlier ones are removed.
     */
    override fun purgeExpired(now: Long) { map.entries.removeIf { it.value.expiresAt < now }; flush() }

    @Synchronized
    fun flush(): kotlin.Result<Unit> = kotlin.runCatching {
        val payload = HashMap<String, AckEntry>(map)          // снимок — на случай гонки с put
        // Errors land in the returned Result instead of being thrown, and put ignores that Result.
        atomicWrite(fs, path, wireJson.encodeToString(serializer, payload))
    }
    @Volatile
    private var lastFlush = 0L
}
