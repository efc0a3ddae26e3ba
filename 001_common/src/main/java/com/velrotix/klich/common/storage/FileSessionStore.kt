/*
 * Holds session blobs in memory by key, loaded once at construction by decrypting the whole file
 * with storageKey. Every flush or close rewrites everything: each blob is stored in the JSON as
 * Base64, and the sealed JSON replaces the file through atomicWriteBytes.
 */
package com.velrotix.klich.common.storage

import com.velrotix.klich.common.crypto.Crypto
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path

/**
 * [SessionStore] backed by a single JSON file.
 *
 * Session blobs are stored Base64-encoded, and the file is sealed with [storageKey]. Each [flush]
 * call rewrites the entire store atomically.
 */
class FileSessionStore(
    private val path: Path,
    private val storageKey: ByteArray,
    private val fs: FileSystem = FileSystem.SYSTEM,
) : SessionStore {

    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    private val sessions = ConcurrentHashMap<String, ByteArray>()

    init {
        // The size is checked before load, so a key of the wrong size fails construction instead
        // of reaching decryption.
        require(storageKey.size == 32) { "storageKey must be 32 bytes" }
        if (fs.exists(path)) load()
    }

    @Synchronized
    override fun flush() {
        // There is no dirty check, so every call writes the file, even when nothing changed.
        val dto = SessionStoreFile(
            sessions = sessions.mapValues { Base64.getEncoder().encodeToString(it.value) },
        )
        val plaintext = json.encodeToString(SessionStoreFile.serializer(), dto)
        atomicWriteBytes(fs, path, Crypto.seal(storageKey, plaintext.toByteArray()))
    }

    override fun close() = flush()

    private fun load() {
        try {
            // Any exception from decryption, JSON parsing or Base64 decoding ends up in the catch
            // below.
            val text = String(Crypto.open(storageKey, fs.read(path) { readByteArray() }), Charsets.UTF_8)
            val dto = json.decodeFromString<SessionStoreFile>(text)
            dto.sessions.forEach { (k, v) ->
                sessions[k] = Base64.getDecoder().decode(v)
            }
        } catch (_: Exception) {
            // Clearing drops entries decoded before the failure, so a load either gets everything
            // or nothing. The next flush then replaces the unreadable file with an empty store.
            sessions.clear()
        }
    }
}
