/*
 * Persists one VaultMetadata record as pretty-printed JSON at a single okio path, with an
 * injectable FileSystem.
 */
package com.velrotix.klich.common.vault

import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import okio.buffer
import okio.use

/**
 * Файловое хранилище метаданных на okio.FileSystem.
 */
class VaultStorage(
    private val vaultPath: Path,
    private val fs: FileSystem = FileSystem.SYSTEM,
) {
    private val json = Json {
        prettyPrint = true
        // Always writes version, even when it equals the default 1.
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    fun exists(): Boolean = fs.exists(vaultPath)

    fun load(): VaultMetadata {
        require(exists()) { "Vault not found at $vaultPath" }
        return fs.source(vaultPath).buffer().use { src ->
            json.decodeFromString(VaultMetadata.serializer(), src.readUtf8())
        }
    }

    fun save(metadata: VaultMetadata) {
        // Missing parent directories are created before the file is opened for writing.
        vaultPath.parent?.let { dir ->
            if (!fs.exists(dir)) fs.createDirectories(dir)
        }
        fs.sink(vaultPath).buffer().use { sink ->
            sink.writeUtf8(json.encodeToString(VaultMetadata.serializer(), metadata))
        }
    }

    fun delete() {
        if (exists()) fs.delete(vaultPath)
    }
}
