/*
 * Holds the local identity behind a password-protected vault file, with peers.json and
 * sessions.json stored in the same directory. signUp, signIn or importAccount unlocks the key
 * vault and then builds the signing, auth and encryption channels and the encrypted session store
 * from it. lock clears all of these, so any accessor called afterwards throws
 * IllegalArgumentException until the account is unlocked again. The contact card is built lazily
 * and cached, and setting nick or nodes clears that cache.
 */
package com.velrotix.klich.common

import com.velrotix.klich.common.channels.AuthChannel
import com.velrotix.klich.common.channels.EncryptChannel
import com.velrotix.klich.common.channels.SignChannel
import com.velrotix.klich.common.channels.impl.EcAuthChannel
import com.velrotix.klich.common.channels.impl.EcEncryptChannel
import com.velrotix.klich.common.channels.impl.EcSignChannel
import com.velrotix.klich.common.crypto.KeyPurpose
import com.velrotix.klich.common.crypto.UnlockedKeyVault
import com.velrotix.klich.common.crypto.api.LocalIdentity
import com.velrotix.klich.common.crypto.api.PeerIdentity
import com.velrotix.klich.common.model.ContactCard
import com.velrotix.klich.common.storage.FilePeerStore
import com.velrotix.klich.common.storage.FileSessionStore
import com.velrotix.klich.common.storage.PeerStore
import com.velrotix.klich.common.storage.SessionStore
import com.velrotix.klich.common.vault.DeterministicVault
import com.velrotix.klich.common.vault.VaultStorage
import com.velrotix.klich.common.vault.WrongPasswordException
import okio.Path

class WalletAccount(private val vaultPath: Path) : LocalIdentity {

    private val storage = VaultStorage(vaultPath)
    /**
     * A vault path without a parent fails at construction, because both side files resolve against
     * this directory.
     */
    private val parent = vaultPath.parent ?: error("vaultPath must have parent")
    /**
     * Created once and kept across lock and unlock; lock only flushes it.
     */
    private val peerStore: PeerStore = FilePeerStore(parent.resolve("peers.json"))

    private var vault: DeterministicVault? = null
    private var unlocked: UnlockedKeyVault? = null
    private var sessionStore: SessionStore? = null

    private var signChannel: SignChannel? = null
    private var authChannel: AuthChannel? = null
    private var encryptChannel: EncryptChannel? = null

    @Volatile var nick: String = ""
        /**
         * Clearing the cache makes the next card() call rebuild the card with the new nick.
         */
        @Synchronized set(value) { field = value; cachedCard = null }

    @Volatile var nodes: List<String> = emptyList()
        @Synchronized set(value) { field = value; cachedCard = null }

    @Volatile private var cachedCard: ContactCard? = null

    fun exists(): Boolean = storage.exists()

    fun signUp(password: CharArray): Boolean {
        require(!storage.exists()) { "Vault already exists at $vaultPath" }
        // The vault is created already unlocked, so the user does not have to type the password a
        // second time.
        val (v, kv) = DeterministicVault.createUnlocked(storage, password, "main")
        vault = v
        unlocked = kv
        buildChannels(kv)
        // Zeroes the caller's array in place, so the caller must not reuse it.
        password.fill('\u0000')
        return true
    }

    fun signIn(password: CharArray): Boolean {
        if (!storage.exists()) return false
        val (v, kv) = try {
            DeterministicVault.unlock(storage, password)
        } catch (e: WrongPasswordException) {
            password.fill('\u0000')
            return false
        }
        vault = v
        unlocked = kv
        buildChannels(kv)
        password.fill('\u0000')
        return true
    }

    fun importAccount(exported: String, password: CharArray): Boolean {
        // The exported data is written to storage before the password is checked, and a failed
        // signIn deletes it again.
        DeterministicVault.import(storage, exported)
        val ok = signIn(password)
        if (!ok) {
            storage.delete()
        }
        return ok
    }

    fun exportAccount(): String {
        val v = vault ?: throw IllegalArgumentException("WalletAccount not unlocked")
        return DeterministicVault.export(v.metadata)
    }

    fun lock() {
        signChannel = null
        authChannel = null
        encryptChannel = null
        // Flushing before close keeps pending session writes; the key vault is closed only after
        // everything that uses its keys has been dropped.
        sessionStore?.flush()
        sessionStore?.close()
        sessionStore = null
        peerStore.flush()
        unlocked?.close()
        unlocked = null
        vault = null
        cachedCard = null
    }

    fun identity(): PeerIdentity =
        signChannel?.identity() ?: throw IllegalArgumentException("WalletAccount not unlocked")

    fun signing(): SignChannel =
        signChannel ?: throw IllegalArgumentException("WalletAccount not unlocked")

    fun encryption(): EncryptChannel =
        encryptChannel ?: throw IllegalArgumentException("WalletAccount not unlocked")

    fun storageKey(): ByteArray =
        unlocked?.storageKey() ?: throw IllegalArgumentException("WalletAccount not unlocked")

    /**
     * These properties go through the channels, so reading them while locked throws.
     */
    override val peerId: String get() = identity().peerId
    override val sigPub: ByteArray get() = identity().publicKeyBytes
    override val encPub: ByteArray get() = encryption().publicKey()

    override fun sign(data: ByteArray): ByteArray = signing().sign(data)

    override fun ecdhEncryption(peerPublic: ByteArray): ByteArray =
        encryption().deriveSharedSecret(peerPublic)

    @Synchronized
    override fun card(): ContactCard {
        // Synchronized with the nick and nodes setters, so a card is never cached against values
        // that were replaced during its build.
        cachedCard?.let { return it }
        val card = ContactCard.create(this, nick, nodes)
        cachedCard = card
        return card
    }

    private fun buildChannels(kv: UnlockedKeyVault) {
        signChannel = EcSignChannel(kv.keyPair(KeyPurpose.SIGNING), peerStore)
        // The auth channel wraps the signing channel, so it must be built after it.
        authChannel = EcAuthChannel(signChannel!!)
        encryptChannel = EcEncryptChannel(kv.keyPair(KeyPurpose.ENCRYPTION))
        // Session data is protected with the vault's storage key, so it can only be opened while
        // unlocked.
        sessionStore = FileSessionStore(parent.resolve("sessions.json"), kv.storageKey())
    }
}
