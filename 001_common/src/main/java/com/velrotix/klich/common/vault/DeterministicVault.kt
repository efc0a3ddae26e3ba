/*
 * Creates, unlocks, exports and imports a vault whose only persisted state is a VaultMetadata
 * record holding a random salt and a check value. Creation draws a 32-byte salt, derives a seed
 * from the password through KeyVault, stores the hex of that seed's check value, and returns the
 * seed inside an UnlockedKeyVault. Unlocking reloads the salt, repeats the derivation and compares
 * the recomputed check hex with the stored one before releasing the seed. Export and import move
 * the metadata as base64url JSON behind a text prefix, so the password is still required
 * afterwards.
 */
package com.velrotix.klich.common.vault

import com.velrotix.klich.common.b64url
import com.velrotix.klich.common.constantTimeEqualsHex
import com.velrotix.klich.common.crypto.KeyVault
import com.velrotix.klich.common.crypto.UnlockedKeyVault
import com.velrotix.klich.common.hexToBytes
import com.velrotix.klich.common.toHex
import com.velrotix.klich.common.unb64url
import kotlinx.serialization.json.Json
import java.security.SecureRandom

/**
 * Детерминированный фасад: пароль + соль → мастер-сид → производные ключи.
 * Хранится только метаданные (соль + проверочное значение), пароль/сид не хранятся.
 */
class DeterministicVault private constructor(
    private val storage: VaultStorage,
    private val keyVault: KeyVault,
    val metadata: VaultMetadata,
) {

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        fun createUnlocked(storage: VaultStorage, password: CharArray, label: String?): Pair<DeterministicVault, UnlockedKeyVault> {
            // Creation refuses an existing file because a new salt would change which seed every
            // password yields.
            require(!storage.exists()) { "Vault already exists" }
            val salt = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val keyVault = KeyVault(salt)
            val masterSeed = keyVault.deriveMasterSeed(password)
            val check = keyVault.computeCheckValue(masterSeed)
            val metadata = VaultMetadata(
                saltHex = salt.toHex(),
                checkHex = check.toHex(),
                createdAt = System.currentTimeMillis(),
                label = label,
            )
            // Only the check bytes are zeroed; masterSeed stays live because the returned
            // UnlockedKeyVault receives it.
            check.fill(0)
            storage.save(metadata)
            return DeterministicVault(storage, keyVault, metadata) to UnlockedKeyVault(masterSeed, keyVault)
        }

        fun unlock(storage: VaultStorage, password: CharArray): Pair<DeterministicVault, UnlockedKeyVault> {
            val meta = storage.load()
            // VaultMetadata defaults version to 1, so a file without that field still passes.
            require(meta.version == 1) { "Unsupported vault version" }

            val salt = meta.saltHex.hexToBytes()
            val keyVault = KeyVault(salt)

            val masterSeed = keyVault.deriveMasterSeed(password)
            // Сид затирается, если вычисление проверочного значения упало
            val computed = try {
                keyVault.computeCheckValue(masterSeed).toHex()
            } catch (e: Exception) {
                // Zero the seed before rethrowing so a failed check leaves no seed bytes in
                // memory.
                masterSeed.fill(0)
                throw e
            }

            // A mismatch zeroes the seed and throws WrongPasswordException, so a wrong password
            // never yields an UnlockedKeyVault.
            if (!constantTimeEqualsHex(computed, meta.checkHex)) {
                masterSeed.fill(0)
                throw WrongPasswordException()
            }

            val unlocked = UnlockedKeyVault(masterSeed, keyVault)
            return DeterministicVault(storage, keyVault, meta) to unlocked
        }

        /** Экспорт sealed-account (метаданных, привязанных к паролю). */
        fun export(metadata: VaultMetadata): String {
            val raw = json.encodeToString(VaultMetadata.serializer(), metadata).toByteArray(Charsets.UTF_8)
            return "o2-acc:" + raw.b64url()
        }

        /** Импорт sealed-account (метаданных). Пароль по-прежнему обязателен для unlock. */
        fun import(storage: VaultStorage, exported: String) {
            // Either prefix is accepted, and removePrefix leaves bare base64url unchanged, so
            // input with or without a prefix decodes.
            val clean = exported.trim().removePrefix("o2-acc:").removePrefix("klich-acc:")
            val raw = clean.unb64url()
            val meta = json.decodeFromString(VaultMetadata.serializer(), String(raw, Charsets.UTF_8))
            // At least 32 hex characters, that is 16 salt bytes, are needed; createUnlocked writes
            // 64.
            require(meta.saltHex.length >= 32) { "Битый экспорт" }
            storage.save(meta)
        }
    }
}
