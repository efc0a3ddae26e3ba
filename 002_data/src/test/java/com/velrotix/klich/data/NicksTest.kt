/*
 * Checks nick handling on the relay's ledger: registration at sign-up, lookups, claiming extra
 * nicks, choosing the primary one, releasing and cancelling, and finding people by nick from
 * another account. awaitNicks waits on the ledger height flow until the session's nicks, compared
 * sorted, match the given ones, because a claim first shows up only as pending. The second test
 * signs up a nick already held by another account and expects an automatic rename that records the
 * old nick until acknowledged.
 */
package com.velrotix.klich.data

import com.velrotix.klich.data.common.Result
import com.velrotix.klich.data.model.NickStatus
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Nicks on the relay's ledger, as an app claims, changes and looks them up. */
class NicksTest {
    @TempDir lateinit var tmp: File

    private suspend fun Session.awaitNicks(vararg n: String) = ledger.heightFlow.await { nicks().sorted() == n.sorted() }

    @Test fun nicksAndLedger() = runBlocking<Unit> {
        TestNet(tmp).use { net ->
            val a = net.account("alice")
            a.nickStatus.await { it == NickStatus.REGISTERED }
            assertEquals("alice", a.registeredNick())
            val core = net.cores.first()
            // Lookups ignore spaces and case.
            assertEquals(true, core.nickTaken(" Alice "))
            assertEquals(false, core.nickTaken("nobody"))
            assertEquals(false, core.registrationClosed())
            // Closing registration on the relay shows in the very next registrationClosed call.
            net.relay.registrationOpen = false
            assertEquals(true, core.registrationClosed())

            // nickProblem is non-null for a taken nick and null for a free one, even given with @
            // and capitals.
            assertNotNull(a.nickProblem("alice"))
            assertNull(a.nickProblem("@Alice_2"))
            a.claimNick("@Alice_2")
            // The claim stays pending until the ledger confirms it.
            assertEquals(listOf("alice_2"), a.pendingNicks())
            a.awaitNicks("alice", "alice_2")
            a.setPrimaryNick("alice_2")
            assertEquals("alice_2", a.nick)
            a.releaseNick("alice")
            a.awaitNicks("alice_2")
            a.claimNick("alice_3")
            a.cancelPendingNick("alice_3")
            assertTrue(a.pendingNicks().isEmpty())

            val b = net.account("bob")
            b.ledger.heightFlow.await { b.ledger.lookup("alice_2") != null }
            assertEquals(a.peerId, b.findByNick("@Alice_2")?.peerId)
            assertEquals(listOf(a.peerId), b.findPeople("alice_2").map { it.peerId })
            assertEquals(true, b.nickVerified(a.peerId, "alice_2"))
            // nickVerified checks the nick against the given peer, so bob's id fails.
            assertEquals(false, b.nickVerified(b.peerId, "alice_2"))
            assertNotNull(b.nickProblem("alice_2"))
            // A ledger that does not trust the relay asks the relay for the name.
            val far = net.core("far", listOf(net.address.substringBefore('#'))).signUp("dave", PASSWORD.toCharArray())
                .let { assertIs<Result.Success<Session>>(it).data }
            far.netState.await { it.nodes > 0 }
            assertTrue(far.ledger.isEmpty)
            assertEquals(a.peerId, far.findByNick("alice_2")?.peerId)
        }
    }

    @Test fun nickTakenFirstIsRenamed() = runBlocking<Unit> {
        TestNet(tmp).use { net ->
            net.account("carol").nickStatus.await { it == NickStatus.REGISTERED }
            val c = assertIs<Result.Success<Session>>(net.core("other").signUp("carol", PASSWORD.toCharArray())).data
            // The second carol waits until registration finishes under a different nick, which
            // starts with carol_.
            c.nickStatus.await { it == NickStatus.REGISTERED && c.nick != "carol" }
            assertTrue(c.nick.startsWith("carol_"))
            assertEquals("carol", c.settings.value.renamedFrom)
            assertFalse(c.myNickOwnedByOther())
            c.acknowledgeRename()
            assertEquals("", c.settings.value.renamedFrom)
        }
    }
}
