package com.velrotix.klich.common.chunk

import com.velrotix.klich.common.crypto.Crypto
import java.io.ByteArrayOutputStream
import kotlin.math.min

/**
 * Splits big content into fixed-size chunks. Each chunk is sealed individually with its own
 * random nonce; the index is bound into the AAD so chunks cannot be reordered or swapped
 * undetected.
 *
 * A chunk's identity ([idOf]) is the SHA-256 of the chunk's own sealed bytes.
 */
object Chunker {

    /** 256 KiB of plaintext per chunk. */
    private const val CHUNK_BYTES = 262_144

    class Chunked(val key: ByteArray, val chunks: List<Pair<String, ByteArray>>) // id -> sealed

    fun encrypt(bytes: ByteArray): Chunked {
        /**
         * Fresh key per payload, so the same content never yields the same sealed chunks.
         */
        val key = Crypto.randomBytes(32)
        val out = ArrayList<Pair<String, ByteArray>>()
        var off = 0
        var i = 0
        /**
         * do-while seals empty input as one 28-byte chunk (nonce plus tag). Example: 600,000 bytes
         * gives chunks of 262,144, 262,144 and 75,712.
         */
        do {
            val end = min(off + CHUNK_BYTES, bytes.size)
            val sealed = Crypto.seal(key, bytes.copyOfRange(off, end), aad(i))
            out.add(idOf(sealed) to sealed)
            off = end
            i++
        } while (off < bytes.size)
        return Chunked(key, out)
    }

    /** Reassembles a payload by opening its sealed chunks, in order. */
    fun decrypt(key: ByteArray, chunks: List<ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        // Chunks must be passed in encryption order; index i is in the AAD, so a moved chunk fails
        // to open.
        chunks.forEachIndexed { i, c -> out.write(Crypto.open(key, c, aad(i))) }
        return out.toByteArray()
    }

    /** Content identity of a sealed chunk: SHA-256 of its bytes. */
    fun idOf(data: ByteArray): String = Crypto.sha256Hex(data)

    private fun aad(i: Int) = "chunk/v1|$i".toByteArray()
}
