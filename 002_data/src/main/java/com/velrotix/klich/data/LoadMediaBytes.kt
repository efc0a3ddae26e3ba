package com.velrotix.klich.data

import com.velrotix.klich.common.chunk.Chunker
import com.velrotix.klich.common.model.MediaRef
import com.velrotix.klich.common.unb64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.withPermit

/**
 * Download [ref]'s chunks, decrypt with the media key, **cache** the result.
 * Chunks are fetched in parallel groups of 4, and the whole download holds a
 * permit of the session's download semaphore. Returns null if a chunk is
 * missing or decryption fails.
 */
internal suspend fun CoroutineScope.loadMediaBytes(session: Session, ref: MediaRef, onProgress: (Float) -> Unit): ByteArray? {
    // The first chunk id is the cache key; a ref with no chunks returns null.
    val cacheKey = ref.chunks.firstOrNull() ?: return null
    // A cache hit returns without taking a download permit.
    synchronized(session.mediaCache) { session.mediaCache[cacheKey] }?.let { return it }
    return session.downloads.withPermit {
        var done = 0
        // Each group of 4 is awaited before the next starts, and flatMap keeps chunk order.
        val parts = ref.chunks.chunked(4).flatMap { group ->
            group.map { cid -> async { session.mesh.fetchChunk(cid).also { done++; onProgress(done.toFloat() / ref.chunks.size) } } }.awaitAll()
        }
        // One missing chunk aborts the download, and nothing is cached.
        if (parts.any { it == null }) return@withPermit null
        val out = runCatching { Chunker.decrypt(ref.key.unb64(), parts.filterNotNull()) }.getOrNull() ?: return@withPermit null
        synchronized(session.mediaCache) { session.mediaCache[cacheKey] = out; session.mediaCache.bytes += out.size }
        out
    }
}
