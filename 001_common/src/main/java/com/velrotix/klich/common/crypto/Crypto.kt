/*
 * Gathers the shared cryptographic primitives: random bytes, SHA-256, HKDF, AES-GCM, and P-256 key
 * agreement and signatures. Public keys travel as compressed point bytes, which compress produces
 * and decodePublic turns back into key objects for ecdh and verify. The BC provider is registered
 * when the object initialises, before any BC-named lookup runs.
 */
package com.velrotix.klich.common.crypto

import com.velrotix.klich.common.toHex
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.interfaces.ECPublicKey
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.jce.spec.ECPublicKeySpec

object Crypto {
    /**
     * Shared by randomBytes and generateEphemeral, so every nonce, key and ephemeral key pair
     * comes from this one generator.
     */
    val random = SecureRandom()

    init { ensureProvider() }

    /**
     * Registers the BouncyCastle provider as `BC`, replacing any other provider registered
     * under that name. On Android it is inserted first in the provider list.
     */
    fun ensureProvider() {
        val existing = Security.getProvider("BC")
        // A provider of another class registered as BC is removed, so the BC-named getInstance
        // calls below resolve to the library's own provider.
        if (existing == null || existing.javaClass != BouncyCastleProvider::class.java) {
            Security.removeProvider("BC")
            if (isAndroid()) {
                // Position 1 gives the provider the highest preference for lookups that name no
                // provider.
                Security.insertProviderAt(BouncyCastleProvider(), 1)
            } else {
                Security.addProvider(BouncyCastleProvider())
            }
        }
    }

    private fun isAndroid(): Boolean {
        val vendor = System.getProperty("java.vendor").orEmpty()
        val vm = System.getProperty("java.vm.name").orEmpty()
        return vendor.contains("Android", ignoreCase = true) || vm.contains("Dalvik", ignoreCase = true)
    }

    // ---------- random / hashing ----------

    fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    fun sha256(vararg parts: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        // Parts are fed in order with no separator, so (ab, c) and (a, bc) give the same digest.
        parts.forEach { md.update(it) }
        return md.digest()
    }

    fun sha256Hex(vararg parts: ByteArray) = sha256(*parts).toHex()

    // ---------- HKDF ----------

    fun hkdf(ikm: ByteArray, info: String, length: Int, salt: ByteArray? = null): ByteArray {
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        hkdf.init(HKDFParameters(ikm, salt, info.toByteArray(Charsets.UTF_8)))
        val out = ByteArray(length)
        // HKDF with SHA-256 can produce at most 255 × 32 = 8160 bytes; larger lengths make
        // generateBytes throw.
        hkdf.generateBytes(out, 0, length)
        return out
    }

    fun hkdf512(ikm: ByteArray, info: String, length: Int, salt: ByteArray?): ByteArray {
        val hkdf = HKDFBytesGenerator(SHA512Digest())
        hkdf.init(HKDFParameters(ikm, salt, info.toByteArray(Charsets.UTF_8)))
        val out = ByteArray(length)
        hkdf.generateBytes(out, 0, length)
        return out
    }

    // ---------- AES-GCM ----------

    fun seal(key: ByteArray, plaintext: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray {
        val nonce = randomBytes(12)
        // Output is nonce, ciphertext, then the 16-byte tag: 100 bytes of plaintext become 12 +
        // 100 + 16 = 128 bytes.
        return nonce + sealWithNonce(key, nonce, plaintext, aad)
    }

    fun open(key: ByteArray, blob: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray {
        // 28 bytes is the smallest valid blob, a nonce and tag around empty plaintext; a wrong
        // key, wrong AAD or an altered byte makes doFinal throw.
        require(blob.size >= 12 + 16) { "ciphertext too short" }
        return openWithNonce(key, blob.copyOfRange(0, 12), blob.copyOfRange(12, blob.size), aad)
    }

    /** AES-GCM with a caller-supplied nonce; the result carries no nonce prefix. */
    fun sealWithNonce(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // 16 * 8 sets a 128-bit tag; the key must be 16, 24 or 32 bytes for AES.
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(16 * 8, nonce))
        if (aad.isNotEmpty()) c.updateAAD(aad)
        return c.doFinal(plaintext)
    }

    fun openWithNonce(key: ByteArray, nonce: ByteArray, ct: ByteArray, aad: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(16 * 8, nonce))
        if (aad.isNotEmpty()) c.updateAAD(aad)
        return c.doFinal(ct)
    }

    // ---------- Elliptic curve (secp256r1 / P-256, compressed keys) ----------

    private val curve by lazy { ECNamedCurveTable.getParameterSpec("secp256r1") }
    private val keyFactory by lazy { KeyFactory.getInstance("EC", "BC") }

    /**
     * Casting to the BouncyCastle interface exposes the point; the compressed P-256 encoding is 33
     * bytes, a prefix byte then the x coordinate.
     */
    fun compress(pub: PublicKey): ByteArray = (pub as ECPublicKey).q.getEncoded(true)

    fun decodePublic(bytes: ByteArray): PublicKey {
        // decodePoint accepts compressed or uncompressed encodings and throws if the bytes are not
        // a point on the curve.
        val point = curve.curve.decodePoint(bytes)
        return keyFactory.generatePublic(ECPublicKeySpec(point, curve))
    }

    fun generateEphemeral(): KeyPair {
        val kpg = KeyPairGenerator.getInstance("EC", "BC")
        kpg.initialize(ECGenParameterSpec("secp256r1"), random)
        return kpg.generateKeyPair()
    }

    fun ecdh(priv: PrivateKey, peerPublic: ByteArray): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH", "BC")
        ka.init(priv)
        ka.doPhase(decodePublic(peerPublic), true)
        return ka.generateSecret()
    }

    fun sign(priv: PrivateKey, data: ByteArray): ByteArray {
        // PLAIN-ECDSA emits r and s as a fixed-width concatenation, 64 bytes on P-256, rather than
        // DER.
        val sig = Signature.getInstance("SHA256withPLAIN-ECDSA", "BC")
        sig.initSign(priv)
        sig.update(data)
        return sig.sign()
    }

    fun verify(publicKey: ByteArray, data: ByteArray, signature: ByteArray): Boolean = try {
        val sig = Signature.getInstance("SHA256withPLAIN-ECDSA", "BC")
        sig.initVerify(decodePublic(publicKey))
        sig.update(data)
        sig.verify(signature)
    } catch (e: Exception) {
        false
    }

    /**
     * Peer ids are the SHA-256 hex of the compressed signing key, matching what EcSignChannel
     * computes for itself.
     */
    fun peerIdOf(sigPub: ByteArray) = sha256Hex(sigPub)
}
