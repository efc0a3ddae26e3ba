package com.velrotix.klich.net.link

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.crypto.Pow
import com.velrotix.klich.common.crypto.api.LocalIdentity
import com.velrotix.klich.common.model.ContactCard
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.now
import com.velrotix.klich.common.unb64
import com.velrotix.klich.net.security.SeenCache
import java.io.IOException
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlin.math.abs

/**
 * The channel after a handshake. Wire unit is a ciphertext "record" padded
 * to a bucket size so an observer of the socket sees uniform-ish lengths.
 *
 * Handshake: mutual ephemeral keys, static ids only inside the encrypted
 * hello, so static keys are never on the wire in the clear.
 *
 * Frame 1 (plaintext, at least 50B): eph(33) ‖ ts(8) ‖ pow_nonce(8) ‖ padlen(1) ‖ pad
 *   — PoW + timestamp make accepting many handshakes expensive and give a
 *   stranger a floor of cost before the responder does any DH.
 * Frame 2: mirror of frame 1 from the responder (with a zero PoW nonce).
 * Frame 3 (encrypted): Hello = contact card ‖ caps ‖ sig over the transcript
 */
class SecureLink private constructor(
    private val io: FrameIO,
    private val sendKey: ByteArray,
    private val recvKey: ByteArray,
) {
    private var sendCtr = 0L
    private var recvCtr = 0L
    private val sendLock = Mutex()

    @Serializable
    private data class Hello(val card: ContactCard, val caps: List<String>, val sig: String)

    lateinit var remote: ContactCard
        private set
    var remoteCaps: List<String> = emptyList()
        private set

    suspend fun send(payload: ByteArray) {
        // lock covers the whole build: two unsynchronized encrypt() calls can
        // reach io.send in the opposite order from their sendCtr, and the
        // receiver, which hard-fails on nonce mismatch, would tear the session.
        sendLock.withLock { io.send(encrypt(payload)) }
    }

    suspend fun receive(): ByteArray? = io.receive()?.let(::decrypt)
    fun close() = io.close()

    private fun encrypt(payload: ByteArray): ByteArray {
        // the 4-byte length prefix is inside the padded body, so the total
        // wire size bucket-boundary must leave room for it (16 = AEAD tag)
        val inner = bucket(payload.size + 4 + 16) - 16
        val body = ByteArray(inner)
        ByteBuffer.wrap(body).putInt(payload.size)
        System.arraycopy(payload, 0, body, 4, payload.size)
        return Crypto.sealWithNonce(sendKey, nonce(sendCtr++), body, ByteArray(0)) // length IS the bucket
    }

    private fun decrypt(record: ByteArray): ByteArray {
        // recvCtr is advanced before opening, so every record received consumes one counter value
        // in order.
        val body = Crypto.openWithNonce(recvKey, nonce(recvCtr++), record, ByteArray(0))
        val len = ByteBuffer.wrap(body).getInt()
        // The length must fit inside the body after the 4-byte prefix. Otherwise copyOfRange would
        // read past the end or get a negative range.
        if (len < 0 || len > body.size - 4) throw IOException("bad record")
        return body.copyOfRange(4, 4 + len)
    }

    private fun nonce(ctr: Long): ByteArray {
        // 96-bit: 4 zero bytes ‖ 8-byte BE counter. Direction separation comes
        // from the two keys, so the same counter sequence is safe both ways.
        return ByteBuffer.allocate(12).putInt(0).putLong(ctr).array()
    }

    companion object {
        /** Records are padded up to one of these sizes (then to multiples of the last). */
        private val BUCKETS = intArrayOf(256, 1024, 4096, 16384, 65536)
        /**
         * This lives in the companion, so one replay cache is shared by every handshake in the
         * process.
         */
        private val ephReplay = SeenCache(50_000)

        /**
         * Sizes above 65536 round up to the next multiple of 65536. For example, 70000 becomes
         * 131072.
         */
        private fun bucket(n: Int) = BUCKETS.firstOrNull { it >= n } ?: ((n + 65535) / 65536 * 65536)

        suspend fun handshake(
            io: FrameIO,
            me: LocalIdentity,
            initiator: Boolean,
            powBits: Int,
            caps: List<String>,
            expectedPeerId: String? = null,
            timeoutMs: Long = 20_000,
        ): SecureLink = withTimeout(timeoutMs) {
            val eph = Crypto.generateEphemeral()
            val myE = Crypto.compress(eph.public)

            // --- first flight exchange (who sends first is a deterministic role) ---
            val peerE: ByteArray
            if (initiator) {
                val ts = now()
                // PoW over (eph ‖ ts): receiver's floor cost, solved off the calling dispatcher.
                val nonce = withContext(Dispatchers.Default) { Pow.solve(myE + longBytes(ts), powBits) }
                io.send(firstFlight(myE, ts, nonce))
                // Only the responder's ephemeral key is used; its timestamp and PoW nonce are not
                // checked here.
                peerE = parseFirstFlight(io.receive() ?: throw IOException("closed")).first
            } else {
                val (pe, ts, nonce) = parseFirstFlight(io.receive() ?: throw IOException("closed"))
                // reject before doing ANY dh: clock, difficulty, replay
                if (abs(now() - ts) > 300_000) throw IOException("clock skew")
                if (!Pow.check(pe + longBytes(ts), nonce, powBits)) throw IOException("bad pow")
                // Replay is checked only after the PoW passes, so only paid-for ephemeral keys
                // enter the shared cache.
                if (!ephReplay.add(b64(pe))) throw IOException("replay")
                io.send(firstFlight(myE, now(), 0))
                peerE = pe
            }

            // --- derive traffic keys from ee ‖ both publics in canonical order ---
            val ee = Crypto.ecdh(eph.private, peerE)
            // Both sides run the same unsigned byte comparison, so exactly one of them sees itself
            // as low when the keys differ.
            val iAmLow = compare(myE, peerE) < 0
            val lo = if (iAmLow) myE else peerE
            val hi = if (iAmLow) peerE else myE
            val okm = Crypto.hkdf(ee + lo + hi, "link/v1", 64)
            // The shared secret is wiped once derived; okm carries the keys from here on.
            ee.fill(0)

            val kLow = okm.copyOfRange(0, 32)
            val kHigh = okm.copyOfRange(32, 64)
            // The low side sends with kLow and receives with kHigh, and the high side does the
            // reverse. This makes each send key match the peer's receive key.
            val link = SecureLink(io, if (iAmLow) kLow else kHigh, if (iAmLow) kHigh else kLow)

            // --- mutual auth inside the encrypted channel ---
            // sign over directional transcript so the two sigs can't be swapped
            // between sessions: "link/v1 ‖ myE ‖ peerE"
            val sigBytes = "link/v1\n${b64(myE)}\n${b64(peerE)}".encodeToByteArray()
            val myHello = Hello(me.card(), caps, b64(me.sign(sigBytes)))
            link.send(wireJson.encodeToString(myHello).encodeToByteArray())

            val peerHello = wireJson.decodeFromString<Hello>(String(link.receive() ?: throw IOException("closed")))
            val card = peerHello.card
            if (!card.verify()) throw IOException("bad card")
            // The peer signed its own key first, so the expected transcript puts peerE before myE.
            val expectBytes = "link/v1\n${b64(peerE)}\n${b64(myE)}".encodeToByteArray()
            if (!Crypto.verify(unb64(card.sigPub), expectBytes, unb64(peerHello.sig)))
                throw IOException("bad link sig")
            // The expected-id check runs only after the card and link signature have both
            // verified.
            if (expectedPeerId != null && expectedPeerId != card.peerId) throw IOException("unexpected peer")
            link.remote = card
            // At most 16 capabilities are kept from the peer.
            link.remoteCaps = peerHello.caps.take(16)
            link
        }

        private fun firstFlight(eph: ByteArray, ts: Long, pow: Long): ByteArray {
            // Padding is 0 to 63 random bytes, so first-flight frames range from 50 to 113 bytes.
            val pad = Crypto.random.nextInt(64)
            return eph + longBytes(ts) + longBytes(pow) +
                byteArrayOf(pad.toByte()) + Crypto.randomBytes(pad)
        }

        private fun parseFirstFlight(b: ByteArray): Triple<ByteArray, Long, Long> {
            // The minimum is 50 bytes. The pad length byte and the pad itself are never read.
            if (b.size < 33 + 8 + 8 + 1) throw IOException("short hello")
            val bb = ByteBuffer.wrap(b)
            val eph = ByteArray(33).also { bb.get(it) }
            return Triple(eph, bb.long, bb.long)
        }

        private fun longBytes(v: Long): ByteArray = ByteBuffer.allocate(8).putLong(v).array()

        private fun compare(a: ByteArray, b: ByteArray): Int {
            val n = minOf(a.size, b.size)
            for (i in 0 until n) {
                val x = a[i].toInt() and 0xff; val y = b[i].toInt() and 0xff
                if (x != y) return x - y
            }
            return a.size - b.size
        }
    }
}
