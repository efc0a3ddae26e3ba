/*
 * Unit checks for PeerAddress parsing and printing, plus a LanBeacon discovery test over loopback.
 * The parse test covers exact round trips, default ports and rejected inputs. The beacon test
 * starts two beacons on one shared UDP port and expects a to report b's advertised id, nick and
 * port.
 */
package com.velrotix.klich.net

import com.velrotix.klich.net.discovery.LanBeacon
import com.velrotix.klich.net.link.PeerAddress
import java.net.DatagramSocket
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

class NetBitsTest {
    @Test fun peerAddressParsesAndPrintsBack() {
        val id = "ab".repeat(32)
        // Each string must print back unchanged, including a front query, a peer id fragment and a
        // bracketed IPv6 host.
        for (raw in listOf("ws://10.0.0.2:7000", "wss://node.example#$id", "wss://node.example:8443/link?front=cdn.example#$id", "ws://[fe80::1]:9000/x"))
            assertEquals(raw, PeerAddress.parse(raw).toString())
        val a = PeerAddress.parse("wss://node.example/link?front=cdn.example#$id")!!
        // wss without a port gives 443 and tls true; the query and the fragment fill front and
        // peerId, and the path keeps its leading slash.
        assertEquals(listOf("node.example", 443, true, "cdn.example", id, "/link"), listOf(a.host, a.port, a.tls, a.front, a.peerId, a.path))
        assertEquals("ws://192.168.1.5:4000", PeerAddress.lan("192.168.1.5", 4000).toString())
        assertEquals(80, PeerAddress.parse("ws://h")!!.port)
        // A wrong scheme, an empty host, a non-numeric port and a port above 65535 all give null.
        for (bad in listOf("http://h:1", "ws://:1", "ws://h:x", "ws://h:70000")) assertNull(PeerAddress.parse(bad))
    }

    @Test fun beaconsFindEachOtherOverLoopback() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Port 0 gives a free UDP port, which is released at once so that the beacons can bind it.
        val port = DatagramSocket(0).use { it.localPort }
        val a = LanBeacon(scope, { LanBeacon.Info("a".repeat(64), "ann", 1111) }, port)
        val b = LanBeacon(scope, { LanBeacon.Info("b".repeat(64), "bob", 2222) }, port)
        try {
            a.start(); b.start()
            val f = withTimeout(15_000) { a.found.first() }
            assertEquals(listOf("b".repeat(64), "bob", 2222), listOf(f.peerId, f.nick, f.port))
        } finally { a.stop(); b.stop(); scope.cancel() }
    }
}
