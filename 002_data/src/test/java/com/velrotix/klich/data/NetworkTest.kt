/*
 * Tests how a session finds and links to others: nearby peers over the LAN beacon, relay nodes
 * added, refused and learned through the relay mesh, and redialling of a node that never links.
 * Each test builds its cores directly or through TestNet and shuts them down in finally or use,
 * restoring any system property it changed. Progress is read from the nearby, mesh, contacts and
 * netState flows. The last test runs a small raw socket server on a daemon thread whose every
 * reply carries a Date header one hour ahead.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.model.Invite
import com.velrotix.klich.data.common.Result
import com.velrotix.klich.data.model.ContactStatus
import com.velrotix.klich.net.link.PeerAddress
import com.velrotix.klich.net.mesh.LinkKind
import com.velrotix.klich.relay.RelayNode
import java.io.File
import java.net.DatagramSocket
import java.net.ServerSocket
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Nearby over the LAN beacon, node links and the network state, as an app reads them. */
class NetworkTest {
    @TempDir lateinit var tmp: File

    @Test fun nearbyPeersLinkAndChatWithoutRelay() = runBlocking {
        // An own beacon port keeps other JVMs' beacons out; LanBeacon reads it when a session is built.
        val old = System.getProperty("klich.beaconPort")
        // DatagramSocket(0) picks a free port and is closed at once; both cores then use that port
        // for the beacon.
        System.setProperty("klich.beaconPort", DatagramSocket(0).use { it.localPort }.toString())
        val cores = listOf("alice", "bob").map { KlichCore(File(tmp, it).toOkioPath(), "test") }
        try {
            // Sign-up comes after the property is set, since the beacon port is read when a
            // session is built.
            val (a, b) = cores.zip(listOf("alice", "bob")).map { (c, n) -> (c.signUp(n, PASSWORD.toCharArray()) as Result.Success).data }
            assertEquals(listOf(b.peerId), a.nearby.await { it.isNotEmpty() }.map { it.peerId })
            assertEquals("alice", b.nearby.await { it.isNotEmpty() }.single().nick)
            // The lower id dials the NEARBY link.
            val (lo, hi) = listOf(a, b).sortedBy { it.peerId }
            lo.mesh.peersFlow.await { l -> l.any { it.peerId == hi.peerId && it.kind == LinkKind.NEARBY } }
            // The invite travels outside the network here, decoded from bob's own invite code.
            a.requestContact(Invite.decode(b.inviteCode())!!)
            b.contacts.state.await { l -> l.any { it.peerId == a.peerId } }
            b.accept(a.peerId)
            a.contacts.state.await { l -> l.any { it.peerId == b.peerId && it.status == ContactStatus.ACCEPTED } }
            a.sendText(b.peerId, "hello over the LAN")
            b.chats.await { l -> l.any { it.last?.text == "hello over the LAN" } }
            // No node was linked at any point; the whole exchange ran over the nearby link.
            assertEquals(0, a.netState.value.nodes)
        } finally {
            if (old == null) System.clearProperty("klich.beaconPort") else System.setProperty("klich.beaconPort", old)
            cores.forEach { it.logout() }
        }
    }

    @Test fun nodesListedAndLearnedWithNetState() = runBlocking {
        TestNet(tmp).use { net ->
            val a = net.account("alice")
            a.pingNodes()
            // pingNodes fills in the ping time; the await also waits until a ledger height is
            // known.
            val st = a.netState.await { it.pingMs != null && it.ledgerHeight >= 0 }
            assertEquals(1, st.nodes)
            assertTrue(st.listenPort > 0)
            // Malformed addresses are refused and leave the list as it was.
            for (bad in listOf("http://127.0.0.1:1", "ws://:80", "ws://127.0.0.1:70000", "relay")) assertFalse(a.addNode(bad))
            assertEquals(listOf(net.address), a.settings.value.nodes)
            // A second relay linked to the first is learned by a client that links to the first.
            val r2 = RelayNode(File(tmp, "relay2")).also { it.start() }
            try {
                // The second relay is linked to the first as a node, so clients of the first can
                // learn its address.
                assertTrue(net.relay.mesh.dial(PeerAddress.parse(r2.address)!!, LinkKind.NODE))
                a.removeNode(net.address)
                a.netState.await { it.nodes == 0 }
                assertEquals(emptyList(), a.settings.value.nodes)
                assertTrue(a.addNode(net.address))
                // Re-adding the first node links two: the configured one plus r2 learned from it,
                // which is kept under learnedNodes, not nodes.
                a.netState.await { it.nodes == 2 }
                assertEquals(listOf(r2.address), a.settings.value.learnedNodes)
            } finally { r2.stop() }
        }
    }

    @Test fun unlinkedNodeIsRedialedWithBackoffAndGivesClockSkew() = runBlocking {
        // A node whose clock is an hour ahead and that speaks no WebSocket: every dial fails, the
        // clock check reads its Date header.
        val srv = ServerSocket(0)
        val dials = AtomicInteger()
        thread(isDaemon = true) {
            while (true) {
                // accept throws once srv is closed in finally, and getOrNull then ends the loop.
                val s = runCatching { srv.accept() }.getOrNull() ?: break
                s.use {
                    // Only connections whose first line starts with GET count as dials; all get
                    // the same reply.
                    if (it.getInputStream().bufferedReader().readLine().orEmpty().startsWith("GET")) dials.incrementAndGet()
                    val date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(java.time.ZoneOffset.UTC).plusHours(1))
                    it.getOutputStream().write("HTTP/1.1 200 OK\r\nDate: $date\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                }
            }
        }
        val core = KlichCore(File(tmp, "a").toOkioPath(), "test", listOf("ws://127.0.0.1:${srv.localPort}"))
        try {
            val s = (core.signUp("alice", PASSWORD.toCharArray()) as Result.Success).data
            // The check runs after five dialer ticks (about 15 s) with no node link.
            val skew = s.clockSkew.await(30_000) { it != 0L }
            // One hour is 3,600,000 ms; the range allows 100,000 ms either way.
            assertTrue(skew in 3_500_000L..3_700_000L, "skew $skew")
            // Dials at 0, 3 and 9 s (delays 2, 4, 8 s) instead of one each 3 s tick.
            assertTrue(dials.get() in 2..4, "dials $dials")
            assertEquals(0, s.netState.value.nodes)
        } finally {
            core.logout()
            srv.close()
        }
    }
}
