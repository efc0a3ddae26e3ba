package com.velrotix.klich.common.storage

import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * Durability hook for the peer store; [flush] persists pending changes.
 */
public interface PeerStore {
  /**
   * Returns nothing, so a failed write can only be reported by throwing.
   */
  public fun flush()
}

/**
 * Write [text] to [path] atomically: write to a temporary file in the same
 * directory, then rename into place. This guarantees that readers never
 * observe a partially-written file.
 *
 * The parent directory is created if it does not exist.
 */
fun atomicWrite(
    fs: FileSystem,
    path: Path,
    text: String,
) {
    val parent = checkNotNull(path.parent) { "Path must have parent" }
    if (!fs.exists(parent)) fs.createDirectories(parent)
    // The temp file shares the target's directory so the rename can be atomic; e.g. a.json is
    // staged as a.json.tmp.
    val tmp = parent / (path.name + ".tmp")
    // use closes the sink, flushing every byte before the move.
    fs.sink(tmp).buffer().use { sink -> sink.writeUtf8(text) }
    fs.atomicMove(tmp, path)
}

/**
 * Byte version of atomicWrite, with the same temp file and rename steps.
 */
fun atomicWriteBytes(
    fs: FileSystem,
    path: Path,
    bytes: ByteArray,
) {
    val parent = checkNotNull(path.parent) { "Path must have parent" }
    if (!fs.exists(parent)) fs.createDirectories(parent)
    val tmp = parent / (path.name + ".tmp")
    fs.sink(tmp).buffer().use { sink -> sink.write(bytes) }
    fs.atomicMove(tmp, path)
}
