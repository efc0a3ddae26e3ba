/*
 * Holds one byte blob sealed with a fixed key: reads open the sealed bytes, and writes seal the
 * plaintext and pass it to atomicWriteBytes.
 */
package com.velrotix.klich.data.local

import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.storage.atomicWriteBytes
import okio.FileSystem
import okio.Path
import okio.buffer

/** A single opaque file encrypted at rest: sealed bytes on disk. */
class EncryptedFile(
    private val path: Path,
    private val key: ByteArray,
    private val fs: FileSystem = FileSystem.SYSTEM,
) {
    fun read(): ByteArray? = runCatching {
        // This return exits read with null directly, because runCatching is inline.
        if (!fs.exists(path)) return null
        val raw = fs.source(path).buffer().use { it.readByteArray() }
        Crypto.open(key, raw)
    }.getOrNull()

    fun write(plain: ByteArray) {
        atomicWriteBytes(fs, path, Crypto.seal(key, plain))
    }
}
