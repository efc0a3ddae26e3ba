/*
 * Turns a password into a 64-byte master seed with Argon2id, salted with the app salt, then
 * derives separate values from that seed with HKDF, each under its own label: a 16-byte check
 * value, a 32-byte storage key and deterministic EC key pairs. The four Argon2 settings are fixed
 * per instance, and changing any of them changes every derived value. Callers derive the seed once
 * and pass it to the other methods, which do not store it.
 */
package com.velrotix.klich.common.crypto

import java.math.BigInteger
import java.nio.CharBuffer
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPair
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.spec.ECPrivateKeySpec
import org.bouncycastle.jce.spec.ECPublicKeySpec

/**
 * Расщепление пароля на независимые ключи доступа.
 *
 * Подход: пароль -> Argon2id -> мастер-сид (64 байта) -> HKDF по разным
 * меткам -> независимые ключи под разные назначения.
 */
class KeyVault(
    /** Соль приложения, не короче 16 байт. */
    private val appSalt: ByteArray,
    private val argon2MemoryKb: Int = 64 * 1024,
    private val argon2Iterations: Int = 3,
    private val argon2Parallelism: Int = 1
) {
    init {
        require(appSalt.size >= 16) { "Соль должна быть не короче 16 байт" }
        Crypto.ensureProvider()
    }

    /** [password] кодируется в UTF-8. Возвращает 64-байтный мастер-сид. */
    internal fun deriveMasterSeed(password: CharArray): ByteArray {
        // The salt is app-wide rather than per password, so the same password and settings always
        // give the same seed.
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(argon2Iterations)
            .withMemoryAsKB(argon2MemoryKb)
            .withParallelism(argon2Parallelism)
            .withSalt(appSalt)
            .build()
        val generator = Argon2BytesGenerator().apply { init(params) }
        val pwBytes = toUtf8(password)
        val out = ByteArray(64)
        try {
            generator.generateBytes(pwBytes, out)
        } finally {
            // The UTF-8 copy of the password is wiped even if generation throws; the caller still
            // owns the CharArray and must wipe it.
            pwBytes.fill(0)
        }
        return out
    }

    /** Значение проверки пароля: 16 байт, выведенные из мастер-сида. */
    internal fun computeCheckValue(seed: ByteArray): ByteArray =
        Crypto.hkdf(seed, "vault-check/v1", 16, appSalt)

    /** Ключ локального хранилища. */
    internal fun deriveStorageKey(seed: ByteArray): ByteArray =
        Crypto.hkdf(seed, "local/storage/v1", 32, appSalt)

    /** Детерминированная пара EC-ключей для [purpose], выведенная из мастер-сида. */
    internal fun deriveKeyPair(seed: ByteArray, purpose: KeyPurpose): KeyPair {
        val curve = ECNamedCurveTable.getParameterSpec(purpose.curveName)
        val order = curve.n
        val factory = KeyFactory.getInstance("EC", "BC")
        // Перебор счётчика, пока скаляр не попадёт в диапазон [1, n).
        repeat(64) { counter ->
            val scalarBytes = Crypto.hkdf512(seed, "${purpose.info}/$counter", 32, appSalt)
            val d = BigInteger(1, scalarBytes)
            scalarBytes.fill(0)
            if (d.signum() > 0 && d < order) {
                val priv = factory.generatePrivate(ECPrivateKeySpec(d, curve))
                // The public point is G multiplied by d, normalized to affine coordinates before
                // it is wrapped in a spec.
                val q = curve.g.multiply(d).normalize()
                val pub = factory.generatePublic(ECPublicKeySpec(q, curve))
                return KeyPair(pub, priv)
            }
        }
        // Reached only if all 64 counters, 0 through 63, give zero or a value of at least n.
        error("Не удалось вывести ключ для ${purpose.name}")
    }

    private fun toUtf8(chars: CharArray): ByteArray {
        // Encoding straight from the CharArray keeps the password out of an immutable String.
        val bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars))
        val out = ByteArray(bb.remaining())
        bb.get(out)
        // Only the remaining bytes are copied, since the buffer's array can be longer; that array
        // is then zeroed.
        if (bb.hasArray()) bb.array().fill(0)
        return out
    }
}
