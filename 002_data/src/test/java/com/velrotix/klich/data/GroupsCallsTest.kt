/*
 * Checks group chats and call signalling across accounts linked through TestNet's relay, each step
 * waiting on the receiving session's state flow. The group test walks one group from creation
 * through added members, roles and the admins-only write rule to removal, leaving and deletion.
 * The call test sends an offer, reads and dismisses it from the recent list, then checks which ICE
 * servers are offered with and without a linked node and how a logged call is stored. The net is
 * built lazily after the temporary folder is injected and is closed after each test.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.model.CallSignal
import com.velrotix.klich.data.model.MessageStatus
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Groups and call signalling between accounts linked through the relay stand-in. */
class GroupsCallsTest {
    @TempDir lateinit var tmp: File
    /**
     * The second TURN entry is an http url, which iceServers is expected to drop.
     */
    private val net by lazy { TestNet(tmp, turn = listOf("turn:127.0.0.1:3478", "http://not-ice")) }

    @AfterEach fun close() = net.close()

    @Test fun groupLifecycleAndRules() = runBlocking<Unit> {
        val a = net.account("alice")
        val b = net.account("bob")
        val c = net.account("carol")
        net.contacts(a, b)
        net.contacts(a, c)
        // The title is given with spaces; only bob is invited at creation and carol is added
        // later, so both ways of joining are covered.
        val g = a.createGroup(" team ", listOf(b.peerId), onlyAdminsWrite = false)
        val chat = g.chatId
        b.groups.state.await { l -> l.any { it.state.id == g.id } }
        a.addToGroup(chat, listOf(c.peerId))
        c.groups.state.await { l -> l.any { it.state.id == g.id && it.state.members.size == 3 } }
        b.groups.state.await { l -> l.any { it.state.members.size == 3 } }

        // A group message reaches every member.
        a.sendText(chat, "hello team")
        // Each member's chat must hold exactly one message, sent by alice.
        for (s in listOf(b, c)) assertEquals(a.peerId, s.messages.chat(chat).await { it.isNotEmpty() }.single().from)
        c.sendText(chat, "hi")
        a.messages.chat(chat).await { l -> l.any { it.text == "hi" } }

        a.setGroupRole(chat, b.peerId, "admin")
        // With onlyAdminsWrite on, carol, still a plain member, loses write rights while bob, now
        // admin, keeps them.
        a.updateGroup(chat) { it.copy(title = "core team", onlyAdminsWrite = true) }
        for (s in listOf(b, c)) s.groups.state.await { l -> l.any { it.state.title == "core team" && it.state.isAdmin(b.peerId) } }
        // Rules: a member may not write in an admins-only group, nor change the group.
        assertFailsWith<IllegalArgumentException> { c.sendText(chat, "may I?") }
        assertFailsWith<IllegalArgumentException> { c.updateGroup(chat) { it.copy(title = "mine") } }
        assertFailsWith<IllegalArgumentException> { b.setGroupRole(chat, c.peerId, "admin") }
        b.sendText(chat, "admins only")
        c.messages.chat(chat).await { l -> l.any { it.text == "admins only" } }

        a.removeFromGroup(chat, c.peerId)
        // A removed member keeps the group entry, flagged as left.
        c.groups.state.await { l -> l.single().left }
        assertTrue(c.groupLeft(chat))
        b.leaveGroup(chat)
        // After carol's removal and bob leaving, alice is the only member.
        a.groups.state.await { l -> l.single().state.members.map { it.peerId } == listOf(a.peerId) }
        a.deleteGroup(chat)
        assertEquals(null, a.group(chat))
        // Deleting removes both the group and its stored messages.
        assertTrue(a.messages.all(chat).isEmpty())
    }

    @Test fun callSignalsIceAndLog() = runBlocking<Unit> {
        val a = net.account("alice")
        val b = net.account("bob")
        net.contacts(a, b)
        // Started undispatched so the collector is listening before the offer is sent.
        val ring = async(start = CoroutineStart.UNDISPATCHED) { b.callSignals.await { true } }
        a.sendCallSignal(b.peerId, CallSignal("call-1", "offer"))
        assertEquals(a.peerId to CallSignal("call-1", "offer"), ring.await())
        assertEquals(listOf(a.peerId to CallSignal("call-1", "offer")), b.recentCallSignals())
        b.dismissCall("call-1")
        assertTrue(b.recentCallSignals().isEmpty())

        // ICE: the relay's TURN answer (only ICE urls kept), else public STUN once no node is linked.
        assertEquals(listOf(IceServer(listOf("turn:127.0.0.1:3478"))), a.iceServers())
        // With the only node removed there is no TURN answer, so a public STUN server is returned
        // instead.
        a.removeNode(net.address)
        a.netState.await { it.nodes == 0 }
        assertEquals(listOf("stun:stun.l.google.com:19302"), a.iceServers().single().urls)

        b.logCall(a.peerId, "missed call", mine = false)
        val log = b.messages.all(a.peerId).single()
        // A logged call is stored as type call_log and already READ, even though it is not marked
        // as mine.
        assertEquals("call_log" to MessageStatus.READ, log.type to log.status)
    }
}
