package com.velrotix.klich.common.seal

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.now
import com.velrotix.klich.common.toHex
import com.velrotix.klich.common.unb64
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.crypto.Pow
import com.velrotix.klich.common.crypto.api.LocalIdentity
import com.velrotix.klich.common.model.Envelope
import com.velrotix.klich.common.model.Payload
import com.velrotix.klich.common.model.Sealed
import com.velrotix.klich.common.model.wireJson

/**
 * Sealed sender: anyone handling a sealed envelope can check its PoW stamp,
 * learn its recipient and expiry, and correlate an ack — but cannot learn
 * who sent it or what it said.
 *
 * Construction:
 *   secret      = 16 random bytes
 *   eph,ephPub  = ephemeral ECDH keypair (separate from sender identity)
 *   sharedBytes = ECDH(eph.priv, recipient.encPub)
 *   key         = HKDF(sharedBytes, "seal/v1", 32)
 *   sig         = sign(me, "seal/v1\n" to "\n" eph "\n" b64(secret) "\n" payloadJson)
 *   ct          = Crypto.seal(key, sealed json); AAD = "$id|$to"
 * The signature is made by the sender but is itself encrypted; only the
 * recipient — who derives the ECDH key with its own private encryption key — can
 * read it, so no third party can verify (or retain) the sender's identity.
 */
object Sealer {

    data class SealResult(val envelope: Envelope, val ackSecret: ByteArray)
    data class Opened(val payload: Payload, val sigPub: ByteArray, val ackSecret: ByteArray)

    /** Upper bound on an envelope's lifetime (14 days). */
    private const val MAX_TTL_MS = 14L * 24 * 3_600_000L

    fun seal(
        me: LocalIdentity,
        toPeerId: String,
        toEncPub: ByteArray,
        payload: Payload,
        ttlMs: Long = 7L * 24 * 3_600_000L,
        powBits: Int = 12,
    ): SealResult {
        val id = toHex(Crypto.randomBytes(16))
        val secret = Crypto.randomBytes(16)

        val eph = Crypto.generateEphemeral()
        val ephB64 = b64(Crypto.compress(eph.public))

        val payloadJson = wireJson.encodeToString(payload)
        // Binds recipient, ephemeral key and ack secret to the payload, so the signed blob cannot
        // be reused under another envelope. Field order must match the string rebuilt in open.
        val toSign = ("seal/v1\n$toPeerId\n$ephB64\n${b64(secret)}\n$payloadJson").toByteArray()
        val sealed = Sealed(
            payload = payloadJson,
            sigPub = b64(me.sigPub),
            sig = b64(me.sign(toSign)),
            ackSecret = b64(secret),
        )

        val sharedBytes = Crypto.ecdh(eph.private, toEncPub)
        val key = Crypto.hkdf(sharedBytes, "seal/v1", 32)
        // Wipe shared material now that the key is derived (best-effort; GC may hold copies).
        sharedBytes.fill(0)

        // AAD ties the ciphertext to this envelope id and recipient, so changing either field
        // makes open fail.
        val ct = Crypto.seal(key, wireJson.encodeToString(sealed).toByteArray(),
            "$id|$toPeerId".toByteArray())
        key.fill(0)

        val createdAt = now()
        // Lifetime is capped, e.g. a 30-day ttlMs still expires after 14 days.
        val expiresAt = createdAt + minOf(ttlMs, MAX_TTL_MS)
        // The PoW is solved over the unstamped envelope, so every other field must be final before
        // this point.
        val envelope = Envelope(
            id = id,
            to = toPeerId,
            ts = createdAt,
            ttl = expiresAt,
            ackHash = Crypto.sha256Hex(secret),
            eph = ephB64,
            ct = b64(ct),
        ).let { unstamped -> unstamped.copy(pow = Pow.solve(unstamped.powData(), powBits)) }
        return SealResult(envelope, secret)
    }

    fun open(me: LocalIdentity, env: Envelope): Opened {
        // Rejects foreign envelopes before any key agreement is attempted.
        require(env.to == me.peerId) { "not for me" }

        val sharedBytes = me.ecdhEncryption(unb64(env.eph))
        val key = Crypto.hkdf(sharedBytes, "seal/v1", 32)
        sharedBytes.fill(0)
        // The key is wiped even when decryption throws.
        val inner = try {
            Crypto.open(key, unb64(env.ct), "${env.id}|${env.to}".toByteArray())
        } finally {
            key.fill(0)
        }
        val sealed = wireJson.decodeFromString<Sealed>(inner.toString(Charsets.UTF_8))

        val sigPub = unb64(sealed.sigPub)
        // Uses env.eph as the exact Base64 string the sender signed; re-encoding it could break
        // verification.
        val toVerify = ("seal/v1\n${env.to}\n${env.eph}\n${sealed.ackSecret}\n${sealed.payload}").toByteArray()
        require(Crypto.verify(sigPub, toVerify, unb64(sealed.sig))) { "bad signature" }

        val payload = wireJson.decodeFromString<Payload>(sealed.payload)
        // A valid signature alone proves nothing about payload.from; the signing key must also
        // hash to that peer id.
        require(Crypto.peerIdOf(sigPub) == payload.from) { "sender mismatch" }

        val secret = unb64(sealed.ackSecret)
        // Ensures the secret returned in the ack matches the hash that handlers see on the
        // envelope.
        require(Crypto.sha256Hex(secret) == env.ackHash) { "ack mismatch" }

        return Opened(payload, sigPub, secret)
    }

    /** True if [secret] is the preimage of the envelope [ackHash]. */
    fun checkAck(ackHash: String, secret: ByteArray): Boolean =
        Crypto.sha256Hex(secret) == ackHash
}
