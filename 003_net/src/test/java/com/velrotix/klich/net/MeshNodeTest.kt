/*
 * Integration tests that run several real MeshNode instances over loopback WebSockets and check
 * linking, chunk pinning and fetching, and ledger exchange. Every node comes from node(), which
 * records it so tearDown stops each server, mesh and scope. Asynchronous state is checked by
 * polling with until, or by a flow collector started UNDISPATCHED before the action, so the
 * collector subscribes before the event can be emitted.
 */
package com.velrotix.klich.net

import com.velrotix.klich.common.chunk.Chunker
import com.velrotix.klich.common.ledger.Block
import com.velrotix.klich.common.ledger.NameRecord
import com.velrotix.klich.common.ledger.Tx
import com.velrotix.klich.net.link.PeerAddress
import com.velrotix.klich.net.mesh.LinkKind
import com.velrotix.klich.net.mesh.MeshConfig
import com.velrotix.klich.net.mesh.MeshEvent
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class MeshNodeTest {
    private val nodes = ArrayList<Node>()
    /**
     * isNode picks the identity's nick and the default config; passing cfg replaces only the
     * config.
     */
    private fun node(isNode: Boolean = false, cfg: MeshConfig = MeshConfig(isNode)) = Node(isNode, cfg).also { nodes += it }

    @AfterEach fun tearDown() = nodes.forEach { it.stop() }

    @Test fun linkComesUpBothWaysAndGoesDown() = runBlocking {
        val a = node(); val b = node()
        val upAtB = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { b.mesh.events.filterIsInstance<MeshEvent.LinkUp>().first() } }
        assertTrue(a.mesh.dial(b.addr, LinkKind.NEARBY))
        assertEquals(a.id.peerId, upAtB.await().peer.peerId)
        // The inbound side learns of the link asynchronously, so this is polled rather than
        // asserted directly.
        until { b.mesh.peersFlow.value.any { it.peerId == a.id.peerId && it.kind == LinkKind.INBOUND } }
        assertEquals(listOf(b.id.peerId), a.mesh.peersFlow.value.map { it.peerId })
        assertTrue(a.mesh.isLinked(b.id.peerId) && b.addr.toString() in a.mesh.linkedAddresses())
        // a NEARBY link does not honour a node capability; a wrong expected id refuses the link
        val n = node(isNode = true)
        assertTrue(a.mesh.dial(n.addr, LinkKind.NEARBY))
        until { a.mesh.peersFlow.value.size == 2 }
        assertFalse(a.mesh.peersFlow.value.any { it.isNode })
        // The port is n's, but the expected peer id is b's, so the identity at the far end does
        // not match and dial returns false.
        assertFalse(a.mesh.dial(PeerAddress("127.0.0.1", n.server.port, false, peerId = b.id.peerId), LinkKind.NODE))
        val downAtB = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { b.mesh.events.filterIsInstance<MeshEvent.LinkDown>().first() } }
        a.mesh.disconnect { it.peerId == b.id.peerId }
        assertEquals(a.id.peerId, downAtB.await().peerId)
        // After the disconnect, b has no peers left and a keeps only its link to n.
        until { b.mesh.peersFlow.value.isEmpty() && a.mesh.peersFlow.value.size == 1 }
    }

    @Test fun chunksPublishedByOneClientAreFetchedByAnother() = runBlocking {
        // The 300,000-byte per-owner quota is smaller than the 400,000-byte payload, so n cannot
        // pin all of its chunks.
        val n = node(isNode = true, cfg = MeshConfig(isNode = true, pinQuotaPerOwner = 300_000))
        val a = node(); val b = node()
        val parts = Chunker.encrypt(ByteArray(400_000) { it.toByte() }).chunks
        // a stores its own copies first, with itself as owner and Long.MAX_VALUE as keepUntil.
        parts.forEach { (id, data) -> a.chunks.put(id, data, Long.MAX_VALUE, a.id.peerId) }
        a.mesh.publishChunks(parts) // no node yet: pinned at the next node link
        assertTrue(a.mesh.dial(n.addr, LinkKind.NODE))
        // either chunk fits the uploader's pin quota, both do not
        until { parts.count { n.chunks.has(it.first) } == 1 }
        val (kept, refused) = parts.partition { n.chunks.has(it.first) }
        // Stopping a leaves n's pinned copy as the only source for b's fetch.
        a.mesh.stop()
        assertTrue(b.mesh.dial(n.addr, LinkKind.NODE))
        assertContentEquals(kept[0].second, b.mesh.fetchChunk(kept[0].first))
        // A successful fetch also leaves the chunk in b's own store.
        assertTrue(b.chunks.has(kept[0].first))
        // every asked peer misses: null well before the timeout
        assertNull(withTimeout(10_000) { b.mesh.fetchChunk(refused[0].first, timeoutMs = 60_000) })
    }

    @Test fun blocksTxsNamesAndRttThroughLedgerHooks() = runBlocking {
        val n = node(isNode = true); val c = node()
        // Two blocks, numbered 0 and 1, so n's FakeLedger reports height 1.
        val blocks = (0L..1L).map { Block(it, "0", it, n.id.peerId, "", emptyList()) }
        val alice = NameRecord("alice", "p", "s", "e", 1)
        n.mesh.ledger = FakeLedger(blocks, mapOf("alice" to alice))
        val cl = FakeLedger().also { c.mesh.ledger = it }
        assertTrue(c.mesh.dial(n.addr, LinkKind.NODE))
        // c's ledger must receive both blocks, each flagged as coming from a node.
        until { cl.got.containsAll(blocks.map { it to true }) }
        val tx = Tx("register", c.id.peerId, "", 0, 1, "{}")
        c.mesh.submitTx(tx)
        until { tx in (n.mesh.ledger as FakeLedger).got }
        // Answered from the names map of n's FakeLedger; a nick that is not in it gives null.
        assertEquals(alice, c.mesh.lookupName("alice"))
        assertNull(c.mesh.lookupName("bob"))
        c.mesh.pingNodes()
        // Polls until the single peer, n, shows a non-negative round-trip time.
        until { c.mesh.peersFlow.value.single().rttMs >= 0 }
    }
}
