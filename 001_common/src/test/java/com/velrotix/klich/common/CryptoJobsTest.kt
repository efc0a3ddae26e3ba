/*
 * Checks three crypto helpers on their own: chunked encryption, proof of work, and update-manifest
 * signatures. The chunk test covers a round trip, the id of each sealed chunk, and that changing
 * the chunk order or one byte fails. The proof-of-work test shows that solve finds the first
 * passing nonce. The signature test shows which changes to a signed manifest break verification.
 */
package com.velrotix.klich.common

import com.velrotix.klich.common.chunk.Chunker
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.crypto.Pow
import com.velrotix.klich.common.crypto.UpdateSigning
import org.junit.jupiter.api.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CryptoJobsTest {

    @Test fun chunkEncryptDecrypt() {
        val data = Crypto.randomBytes(600_000)
        val c = Chunker.encrypt(data)
        // Since 600,000 bytes split into exactly three chunks, one chunk holds from 200,000 to
        // 299,999 bytes.
        assertEquals(3, c.chunks.size)
        c.chunks.forEach { (id, sealed) -> assertEquals(Chunker.idOf(sealed), id) }
        val sealed = c.chunks.map { it.second }
        assertContentEquals(data, Chunker.decrypt(c.key, sealed))
        // Empty input still round-trips with the key from its own encrypt call.
        assertContentEquals(ByteArray(0), Chunker.encrypt(ByteArray(0)).let { Chunker.decrypt(it.key, it.chunks.map { p -> p.second }) })
        // Swapped order or a flipped byte must not open.
        assertFails { Chunker.decrypt(c.key, listOf(sealed[1], sealed[0], sealed[2])) }
        assertFails { Chunker.decrypt(c.key, listOf(sealed[0].copyOf().also { it[40] = (it[40] + 1).toByte() })) }
    }

    @Test fun proofOfWork() {
        val data = "env/v1\nx".toByteArray()
        val n = Pow.solve(data, 12)
        assertTrue(Pow.check(data, n, 12))
        // solve returns the smallest passing nonce.
        assertTrue((0 until n).none { Pow.check(data, it, 12) })
        // 0x00 gives 8 zero bits and 0x10 (00010000) gives 3 more, so the count is 11 and stops at
        // the first set bit.
        assertEquals(11, Pow.leadingZeroBits(byteArrayOf(0, 0x10, -1)))
        // With zero difficulty every nonce passes, so the smallest one, 0, is returned.
        assertEquals(0L, Pow.solve(data, 0))
    }

    @Test fun updateSignature() {
        val kp = Crypto.generateEphemeral()
        val pub = b64(Crypto.compress(kp.public))
        val m = UpdateSigning.Signed(42, "1.4.2", android = "ab12", windows = "CD34")
        val signed = m.copy(sig = b64(Crypto.sign(kp.private, m.canonical().toByteArray())))
        assertTrue(UpdateSigning.verify(pub, signed))
        // The hash fields are compared lowercased.
        assertTrue(UpdateSigning.verify(pub, signed.copy(android = "AB12")))
        assertFalse(UpdateSigning.verify(pub, signed.copy(versionCode = 43)))
        // A valid key that did not sign the manifest is refused.
        assertFalse(UpdateSigning.verify(b64(Crypto.compress(Crypto.generateEphemeral().public)), signed))
        // A malformed key gives false rather than throwing.
        assertFalse(UpdateSigning.verify("not base64!", signed))
    }
}
