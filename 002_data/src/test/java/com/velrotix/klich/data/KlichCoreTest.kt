/*
 * Covers the account lifecycle of KlichCore without any relay: sign-up, logout, sign-in, export
 * and import, password change, delete and forget. Each core gets its own folder under the
 * temporary directory and an empty default node list, and is kept in cores so that stop logs every
 * one out after the test. The session helper asserts a Success result and unwraps it, failing the
 * test otherwise. What must survive, such as messages, contacts and settings, is checked by
 * reading it back after logout or after a new session replaces the old.
 */
package com.velrotix.klich.data

import com.velrotix.klich.data.common.Result
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Each KlichCore job as an app calls it: own temporary folder, no node configured. */
class KlichCoreTest {
    @TempDir lateinit var tmp: File
    private val cores = mutableListOf<KlichCore>()

    private fun core(name: String) = KlichCore(File(tmp, name).toOkioPath(), "test", defaultNodes = emptyList()).also { cores += it }
    private fun pw(s: String = PASSWORD) = s.toCharArray()
    private fun Result<Session>.session(): Session = assertIs<Result.Success<Session>>(this).data

    @AfterEach fun stop() = cores.forEach { it.logout() }

    @Test fun signUpRefusesBadNickAndShortPassword() = runBlocking {
        val c = core("a")
        // A nick with a capital and a symbol is refused, and so is a five-letter password; neither
        // leaves an account behind.
        assertIs<Result.Error>(c.signUp("A!", pw()))
        assertIs<Result.Error>(c.signUp("alice", pw("short")))
        assertFalse(c.hasAccount())
        // Spaces and case are normalized: " Alice " is stored and used as alice.
        val s = c.signUp(" Alice ", pw()).session()
        assertTrue(c.hasAccount())
        assertEquals("alice", c.savedNick())
        assertEquals("alice", s.nick)
        assertEquals(s, c.session.value)
        // The session's own card must carry a signature that verifies.
        assertTrue(s.myCard().verify())
    }

    @Test fun logoutKeepsDataAndSignInNeedsThePassword() = runBlocking {
        val c = core("a")
        val s = c.signUp("alice", pw()).session()
        // A note to self, read back after signing in again.
        s.sendText(s.peerId, "note")
        c.logout()
        assertNull(c.session.value)
        assertTrue(c.hasAccount())
        // The session file beside the vault is sealed with the storage key.
        assertFalse(File(tmp, "a/vault/sessions.json").readText(Charsets.ISO_8859_1).contains("sessions"))
        assertIs<Result.Error>(c.signIn(pw("wrong-pass")))
        assertNull(c.session.value)
        val again = c.signIn(pw()).session()
        assertEquals(s.peerId, again.peerId)
        assertTrue(again.messages.all(again.peerId).any { it.text == "note" })
    }

    @Test fun importExportedAccountOnSecondCore() = runBlocking {
        val a = core("a")
        val sa = a.signUp("alice", pw()).session()
        val exported = sa.exportAccount()
        val b = core("b")
        // A wrong password leaves no vault behind, so the next import can succeed.
        assertIs<Result.Error>(b.importAccount(exported, pw("wrong-pass"), "alice"))
        assertFalse(b.hasAccount())
        // The other export prefix and stray spaces are taken too.
        val sb = b.importAccount(exported.replace("o2-acc:", " klich-acc:"), pw(), "alice").session()
        assertEquals(sa.peerId, sb.peerId)
        assertEquals("alice", sb.nick)
    }

    @Test fun changePasswordKeepsContactsAndChats() = runBlocking {
        // Bob's card from a separate core is enough to request contact; no relay links the two.
        val bob = core("b").signUp("bob", pw()).session().myCard()
        val c = core("a")
        val old = c.signUp("alice", pw()).session()
        assertNotNull(old.requestContact(bob))
        old.sendText(bob.peerId, "hi bob")
        old.sendText(old.peerId, "note")
        val oldId = old.peerId
        val oldPub = old.myCard().sigPub

        // The new password brings new keys, so peer id and signing key differ, yet contacts and
        // chats, notes to self included, move across and nothing stays under the old own id.
        val s = c.changePassword(pw(), pw("password-2")).session()
        val newId = s.peerId
        assertNotEquals(oldId, s.peerId)
        assertNotEquals(oldPub, s.myCard().sigPub)
        assertNotNull(s.contacts[bob.peerId])
        assertTrue(s.messages.all(bob.peerId).any { it.text == "hi bob" })
        assertTrue(s.messages.all(s.peerId).any { it.text == "note" })
        assertTrue(s.contacts[oldId] == null)
        c.logout()
        // After logout only the new password opens the vault.
        assertIs<Result.Error>(c.signIn(pw()))
        assertEquals(newId, c.signIn(pw("password-2")).session().peerId)
    }

    @Test fun deleteAndForgetAccount() = runBlocking {
        val c = core("a")
        c.signUp("alice", pw())
        // Settings outlive the account: the palette survives deleteAccount while the saved nick is
        // cleared.
        c.settings.update { it.copy(palette = "warm") }
        c.deleteAccount()
        assertNull(c.session.value)
        assertFalse(c.hasAccount())
        assertEquals("warm", c.settings.value.palette)
        assertEquals("", c.savedNick())

        c.signUp("carol", pw()).session()
        // forgetAccount also ends the session and leaves no account.
        c.forgetAccount()
        assertNull(c.session.value)
        assertFalse(c.hasAccount())
    }
}
