/*
 * Keeps peer records in a concurrent map keyed by peer id, filled once from the JSON file at
 * construction and written back by flush. flush writes only when the dirty flag is set: it turns
 * each record into a DTO, writes format version 1 through atomicWrite, and then clears the flag.
 */
package com.velrotix.klich.common.storage

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path

/**
 * [PeerStore] backed by a JSON file.
 * Changes are buffered in memory; [flush] writes the file only when there are unsaved changes.
 */
class FilePeerStore(
    private val path: Path,
    private val fs: FileSystem = FileSystem.SYSTEM,
    private val autoFlush: Boolean = true,
) : PeerStore {

    private val json = Json {
        prettyPrint = false
        encodeDefaults = true
        // Extra fields in the file are ignored, so they do not send load into the catch that
        // empties the store.
        ignoreUnknownKeys = true
    }

    private val peers = ConcurrentHashMap<String, PeerRecord>()
    @Volatile private var dirty = false

    init {
        if (fs.exists(path)) load()
    }

    @Synchronized
    override fun flush() {
        if (!dirty) return
        val dto = PeerStoreFile(
            version = 1,
            peers = peers.values.map { PeerRecordDto(it.peerId, it.publicKeyHex, it.firstSeen, it.lastSeen, it.label) },
        )
        atomicWrite(fs, path, json.encodeToString(PeerStoreFile.serializer(), dto))
        // This runs only after atomicWrite returns, so if the write throws the flag stays set and
        // a later flush tries again.
        dirty = false
    }

    private fun load() {
        try {
            val text = fs.read(path) { readUtf8() }
            val dto = json.decodeFromString<PeerStoreFile>(text)
            peers.clear()
            for (r in dto.peers) {
                peers[r.peerId] = PeerRecord(r.peerId, r.publicKeyHex, r.firstSeen, r.lastSeen, r.label)
            }
            dirty = false
        } catch (_: Exception) {
            // Any read or parse failure leaves the store empty rather than partly filled.
            peers.clear()
        }
    }

}
