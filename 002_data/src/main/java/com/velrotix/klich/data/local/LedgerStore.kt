/*
 * Keeps a ledger on disk under one directory: blocks are appended as JSON lines to one file, while
 * pending transactions are rewritten whole as a JSON array through atomicWrite. Loads catch every
 * error and fall back to empty lists, so a missing or corrupt file reads as empty. Writers
 * synchronize on the store and readers do not.
 */
package com.velrotix.klich.data.local

import com.velrotix.klich.common.ledger.Block
import com.velrotix.klich.common.ledger.Tx
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.storage.atomicWrite
import kotlinx.serialization.builtins.ListSerializer
import okio.FileSystem
import okio.Path
import okio.buffer

class LedgerStore(private val dir: Path, private val fs: FileSystem = FileSystem.SYSTEM) {
    private val blocksPath = dir.resolve("blocks.jsonl")
    private val pendingPath = dir.resolve("pending.json")
    init { fs.createDirectories(dir) }

    // One JSON block per line; lines that fail to decode are skipped.
    fun loadBlocks(): List<Block> = runCatching {
        if (!fs.exists(blocksPath)) return emptyList()
        fs.source(blocksPath).buffer().use { src ->
            generateSequence { src.readUtf8Line() }
                .mapNotNull { line -> runCatching { wireJson.decodeFromString(Block.serializer(), line) }.getOrNull() }
                .toList()
        }
    }.getOrElse { emptyList() }

    @Synchronized
    fun appendBlock(b: Block) {
        // Each block ends with a newline so that loadBlocks can split the file into records line
        // by line.
        fs.appendingSink(blocksPath).buffer().use { it.writeUtf8(wireJson.encodeToString(Block.serializer(), b)).writeUtf8("\n") }
    }

    @Synchronized
    fun reset() { runCatching { fs.delete(blocksPath) } }

    fun loadPending(): List<Tx> = runCatching {
        val text = fs.source(pendingPath).buffer().use { it.readUtf8() }
        wireJson.decodeFromString(ListSerializer(Tx.serializer()), text)
    }.getOrElse { emptyList() }

    @Synchronized
    fun savePending(list: List<Tx>) =
        atomicWrite(fs, pendingPath, wireJson.encodeToString(ListSerializer(Tx.serializer()), list))
}
