/*
 * Keeps envelopes in memory by id and mirrors each to its own JSON file under dir. Construction
 * reloads the directory into the map; put rejects duplicates and full recipients, evicts for the
 * total limit, writes the file, then records the entry; remove drops both together.
 */
package com.velrotix.klich.data.store

import com.velrotix.klich.common.model.Envelope
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.storage.atomicWrite
import com.velrotix.klich.common.store.EnvelopeStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * По файлу на конверт, atomicWrite в тот же dir, лимиты: общий (maxCount) и на получателя (maxPerRecipient).
 * Нечитаемые файлы при загрузке удаляются.
 */
class FileEnvelopeStore(
    private val dir: Path,
    private val maxCount: Int = 5000,
    private val maxPerRecipient: Int = 2000,
    private val fs: FileSystem = FileSystem.SYSTEM,
) : EnvelopeStore {
    private val map = ConcurrentHashMap<String, Envelope>()

    init {
        fs.createDirectories(dir)
        for (p in fs.list(dir)) {
            if (!p.name.endsWith(".env")) continue
            val e =
                runCatching {
                    wireJson.decodeFromString<Envelope>(
                        fs.source(p).buffer().use { it.readUtf8() },
                    )
                }.getOrNull()
            if (e != null) {
                map[e.id] = e
            } else runCatching { fs.delete(p) }
        }
    }

    @Synchronized
    override fun put(env: Envelope): Boolean {
        // A duplicate id is refused without rewriting its file.
        if (map.containsKey(env.id)) return false
        val per = map.values.count { it.to == env.to }
        // A full recipient is refused outright; only the total limit triggers eviction.
        if (per >= maxPerRecipient) return false
        // При переполнении вытесняются конверты с наименьшим ttl
        while (map.size >= maxCount) {
            // The break ends the loop on an empty map, e.g. when maxCount is 0.
            val drop = map.values.minByOrNull { it.ttl } ?: break
            remove(drop.id)
        }
        // The file is written before the map entry, so a throwing write leaves the map unchanged.
        atomicWrite(fs, file(env.id), wireJson.encodeToString(env))
        map[env.id] = env
        return true
    }

    override fun get(id: String): Envelope? = map[id]

    override fun has(id: String) = map.containsKey(id)

    override fun remove(id: String) {
        if (map.remove(id) != null) runCatching { fs.delete(file(id)) }
    }

    /**
     * Ids of the newest envelopes first, by ts.
     */
    override fun ids(limit: Int) =
        map.values
            .sortedByDescending { it.ts }
            .take(limit)
            .map { it.id }

    /**
     * Oldest ts first for this recipient.
     */
    override fun forRecipient(
        peerId: String,
        limit: Int,
    ) = map.values.filter { it.to == peerId }.sortedBy { it.ts }.take(limit)

    override fun purgeExpired(now: Long) {
        // ttl is compared to now as an absolute time; filter copies the matches first, so removing
        // does not disturb the iteration.
        map.values.filter { it.ttl < now }.forEach { remove(it.id) }
    }

    private fun file(id: String) = dir / "$id.env"
}
