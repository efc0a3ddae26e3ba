/*
 * Checks that Sealer seals and opens envelopes for a WalletAccount recipient: default lifetime and
 * proof of work, the ack secret, and the ttl cap on self-sent envelopes. It also checks each error
 * that open reports. The account is created once in signUp and locked in close, so every test
 * shares one unlocked vault in a temporary directory.
 */
package com.velrotix.klich.common

import com.velrotix.klich.common.crypto.Pow
import com.velrotix.klich.common.model.Payload
import com.velrotix.klich.common.seal.Sealer
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** One account is signed up per class: each Argon2id unlock costs about half a second. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WalletAccountTest {
    private lateinit var dir: File
    private lateinit var acc: WalletAccount
    private lateinit var id: String

    /**
     * JUnit injects TempDir into BeforeAll here because the PER_CLASS lifecycle allows a
     * non-static method.
     */
    @BeforeAll fun signUp(@TempDir tmp: File) {
        dir = tmp
        acc = WalletAccount(File(dir, "a/vault.json").toOkioPath())
        val pw = "secret-1".toCharArray()
        assertTrue(acc.signUp(pw))
        // signUp overwrites the caller's password array with NUL characters.
        assertTrue(pw.all { it == Char(0) })
        assertTrue(acc.exists())
        id = acc.peerId
        assertEquals(32, acc.storageKey().size)
        assertTrue(acc.card().verify())
    }

    @AfterAll fun close() = acc.lock()

    private fun payload(from: String) = Payload("text", from, "m1", now(), text = "hi")

    @Test fun sealOpenAndAck() {
        val sender = MemIdentity()
        val (env, secret) = Sealer.seal(sender, acc.peerId, acc.encPub, payload(sender.peerId))
        // Default lifetime is 7 days: 7 × 24 × 3,600,000 = 604,800,000 ms after ts.
        assertEquals(7L * 24 * 3_600_000L, env.ttl - env.ts)
        // By default the envelope carries a nonce that meets 12 bits of proof of work over
        // powData.
        assertTrue(Pow.check(env.powData(), env.pow, 12))
        val opened = Sealer.open(acc, env)
        assertEquals("hi", opened.payload.text)
        assertTrue(opened.sigPub.contentEquals(sender.sigPub))
        assertTrue(Sealer.checkAck(env.ackHash, opened.ackSecret))
        assertTrue(opened.ackSecret.contentEquals(secret))
        // A zero-filled 16-byte secret does not hash to ackHash.
        assertFalse(Sealer.checkAck(env.ackHash, ByteArray(16)))
        // Self-sealed sync envelopes as the session sends them; ttl capped at 14 days.
        val self = Sealer.seal(acc, acc.peerId, acc.encPub, payload(acc.peerId), ttlMs = 30L * 24 * 3_600_000L).envelope
        // 30 days were asked for, but only 14 × 24 × 3,600,000 = 1,209,600,000 ms remain.
        assertEquals(14L * 24 * 3_600_000L, self.ttl - self.ts)
        assertEquals(acc.peerId, Sealer.open(acc, self).payload.from)
    }

    @Test fun openRejects() {
        val sender = MemIdentity()
        // powBits = 0 skips the nonce search, because these envelopes only need to fail.
        val env = Sealer.seal(sender, acc.peerId, acc.encPub, payload(sender.peerId), powBits = 0).envelope
        // The envelope is opened by the sender instead of its addressee.
        assertEquals("not for me", assertFailsWith<IllegalArgumentException> { Sealer.open(sender, env) }.message)
        // The AAD binds id and recipient; the tag covers ct.
        assertFails { Sealer.open(acc, env.copy(id = env.id + "0")) }
        assertFails { Sealer.open(acc, env.copy(ct = b64(unb64(env.ct).also { it[20] = (it[20] + 1).toByte() }))) }
        assertEquals("ack mismatch", assertFailsWith<IllegalArgumentException> {
            Sealer.open(acc, env.copy(ackHash = "0".repeat(64)))
        }.message)
        // The sender signs, but the payload's from names a third peer, so open finds that the
        // signer and from differ.
        val forged = Sealer.seal(sender, acc.peerId, acc.encPub, payload(MemIdentity().peerId), powBits = 0).envelope
        assertEquals("sender mismatch", assertFailsWith<IllegalArgumentException> { Sealer.open(acc, forged) }.message)
    }
}
