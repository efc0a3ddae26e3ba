/*
 * Drives accounts linked by TestNet through profile publishing, a second device of one account and
 * a key change, checking what each account ends up observing. Every step waits on a state flow
 * with await instead of sleeping, so the assertions follow the order in which the relay delivers
 * updates. The net is shared by the tests in a lazy property and shut down by the close hook after
 * each test. A second device is built by exporting the account and importing it on another core,
 * and a key change by changing the password on the core that holds the session.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.model.CallSignal
import com.velrotix.klich.common.model.Profile
import com.velrotix.klich.data.common.Result
import com.velrotix.klich.data.model.ContactStatus
import com.velrotix.klich.data.model.NickStatus
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals

/** Profile, own devices and a key change, through the relay stand-in. */
class DevicesTest {
    @TempDir lateinit var tmp: File
    /**
     * Lazy so TestNet is built only on first use, after JUnit has injected tmp; reading tmp in a
     * plain initializer would hit an uninitialized lateinit.
     */
    private val net by lazy { TestNet(tmp) }

    @AfterEach fun close() = net.close()

    @Test fun profileWithPhotoAndFriendsCount() = runBlocking<Unit> {
        val a = net.account("alice")
        val b = net.account("bob")
        net.contacts(a, b)
        val photo = Random(2).nextBytes(50_000)
        // The first name is given with spaces, and the name b shows is expected trimmed and joined
        // with the last name.
        a.updateProfile(Profile(firstName = " Alice ", lastName = "Liddell"), photo)
        // Waits until the contact entry carries a photo reference, since the profile reaches b
        // only after the relay passes it on.
        val got = b.contacts.state.await { l -> l.any { it.peerId == a.peerId && it.profile?.photo != null } }
            .single { it.peerId == a.peerId }
        assertEquals("Alice Liddell", b.nameOf(got))
        // The profile holds a reference; loadMedia must return the same 50,000 seeded random bytes
        // that were uploaded.
        assertContentEquals(photo, b.loadMedia(got.profile!!.photo!!))
        // The friends count follows accepted contacts (self not counted) and reaches the contact.
        a.settings.await { it.profile.friends == 1 }
        b.contacts.state.await { l -> l.any { it.peerId == a.peerId && it.profile?.friends == 1 } }
    }

    @Test fun ownDevicesShareHistoryAndRevoke() = runBlocking<Unit> {
        val a = net.account("alice")
        val b = net.account("bob")
        net.contacts(a, b)
        // A call log entry is never mirrored by itself, so only the history answering hello brings it.
        a.logCall(b.peerId, "missed call", mine = false)
        val second = net.core("alice-2")
        // Import on a separate core with the same password and nick; the cast fails the test if
        // import returned an error.
        val a2 = (second.importAccount(a.exportAccount(), PASSWORD.toCharArray(), "alice") as Result.Success).data
        assertEquals(a.peerId, a2.peerId)
        // hello brings the history; later messages mirror both ways.
        a2.messages.chat(b.peerId).await { l -> l.any { it.text == "missed call" } }
        assertEquals(ContactStatus.ACCEPTED, a2.contacts[b.peerId]?.status)
        a.sendText(b.peerId, "from one")
        a2.messages.chat(b.peerId).await { l -> l.any { it.text == "from one" } }
        b.sendText(a.peerId, "to both")
        for (s in listOf(a, a2)) s.messages.chat(b.peerId).await { l -> l.any { it.text == "to both" } }
        // A call handled here stops the ringing on the other device.
        val handled = async(start = CoroutineStart.UNDISPATCHED) { a2.callSignals.await { true } }
        a.callHandledHere("call-9")
        assertEquals(a.peerId to CallSignal("call-9", "handled"), handled.await())

        val id2 = a2.getThisDeviceId()
        a.settings.await { s -> s.devices.any { it.id == id2 } }
        // Revoking the second device from the first must wipe it: its nick is cleared, no session
        // remains and no account is stored.
        a.revokeDevice(id2)
        second.settings.state.await { it.nick.isEmpty() }
        assertEquals(null, second.session.value)
        assertFalse(second.hasAccount())
    }

    @Test fun keyChangeMovesContact() = runBlocking<Unit> {
        val a = net.account("alice")
        val b = net.account("bob")
        net.contacts(a, b)
        a.sendText(b.peerId, "old keys")
        b.messages.chat(a.peerId).await { it.isNotEmpty() }
        a.nickStatus.await { it == NickStatus.REGISTERED }
        val oldId = a.peerId
        // changePassword returns a new session whose keys, and so whose peer id, differ from the
        // old ones.
        val a2 = (net.cores[0].changePassword(PASSWORD.toCharArray(), "password-2".toCharArray()) as Result.Success).data
        assertNotEquals(oldId, a2.peerId)
        // The key-change envelope or the nick's move on the ledger, whichever lands first, moves the contact.
        b.contacts.state.await { l -> l.any { it.peerId == a2.peerId } }
        // Nothing remains under the old id; status and history carry over to the new one.
        assertEquals(null, b.contacts[oldId])
        assertEquals(ContactStatus.ACCEPTED, b.contacts[a2.peerId]?.status)
        b.messages.chat(a2.peerId).await { l -> l.any { it.text == "old keys" } }
        // The nick moves to the new keys: no rename, and the contact sees the same nick.
        a2.nickStatus.await { it == NickStatus.REGISTERED }
        assertEquals(listOf("alice"), a2.nicks())
        assertEquals("", a2.settings.value.renamedFrom)
        assertEquals("alice", b.contacts[a2.peerId]?.nick)
        // The chat goes on under the new keys, both ways.
        a2.sendText(b.peerId, "new keys")
        b.messages.chat(a2.peerId).await { l -> l.any { it.text == "new keys" } }
        b.sendText(a2.peerId, "got it")
        a2.messages.chat(b.peerId).await { l -> l.any { it.text == "got it" } }
    }
}
