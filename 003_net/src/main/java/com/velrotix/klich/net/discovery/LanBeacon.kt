/*
 * Runs LAN peer discovery over UDP. start binds one shared socket and launches two IO coroutines
 * on the caller's scope: one announces this node's Info every Power.beaconMs, the other receives
 * other nodes' datagrams. Announcements are the KLCH1 prefix followed by JSON Info, sent to each
 * target from broadcastTargets on the configured port. Valid packets from other peers are emitted
 * as Discovered on found. stop cancels both loops and closes the socket.
 */
package com.velrotix.klich.net.discovery

import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.net.Power
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/**
 * UDP-broadcast announce+listen, "KLCH1" prefix; JSON {p,n,port}. Port via -Dklich.beaconPort; with
 * -Dklich.beaconHost the announce goes only to that address.
 */
class LanBeacon(
    private val scope: CoroutineScope,
    private val infoProvider: () -> Info,
    private val port: Int = Integer.getInteger("klich.beaconPort", 47_914),
) {
    @Serializable data class Info(val p: String, val n: String, val port: Int)
    /**
     * Peers found while no collector is subscribed are dropped, and a peer is also dropped once 64
     * emissions are waiting on slow collectors.
     */
    private val _found = MutableSharedFlow<Discovered>(extraBufferCapacity = 64)
    val found: SharedFlow<Discovered> = _found
    private var socket: DatagramSocket? = null
    private val jobs = mutableListOf<Job>()

    fun start() {
        val s = runCatching {
            // Created unbound so reuseAddress takes effect before bind, letting processes share
            // the port; failure closes it and leaves discovery off.
            DatagramSocket(null).apply {
                try { reuseAddress = true; broadcast = true; bind(InetSocketAddress(this@LanBeacon.port)) } catch (e: Exception) { close(); throw e }
            }
        }.getOrElse { return }
        socket = s
        jobs += scope.launch(Dispatchers.IO) {
            while (isActive) {
                runCatching { announce(s) }
                // The interval is read on every pass, so a foreground change takes effect from the
                // next cycle.
                delay(Power.beaconMs)
            }
        }
        jobs += scope.launch(Dispatchers.IO) {
            // A datagram longer than 1024 bytes is cut to the buffer, which normally fails JSON
            // decoding and is skipped.
            val buf = ByteArray(1024)
            while (isActive) {
                val pk = DatagramPacket(buf, buf.size)
                // Closing the socket in stop makes a blocked receive throw, and the closed check
                // then ends the loop; other errors just retry.
                try { s.receive(pk) } catch (e: Exception) { if (s.isClosed) break else continue }
                val text = String(pk.data, pk.offset, pk.length, Charsets.UTF_8)
                if (!text.startsWith("KLCH1")) continue
                val body = runCatching { wireJson.decodeFromString(Info.serializer(), text.removePrefix("KLCH1")) }.getOrNull() ?: continue
                // Skip our own announcements and malformed peer ids
                if (body.p == infoProvider().p || body.p.length != 64) continue
                // The host comes from the packet's source address rather than the JSON, and the
                // nick is cut to 32 characters.
                _found.tryEmit(Discovered(pk.address.hostAddress!!, body.port, body.p, body.n.take(32), "lan"))
            }
        }
    }

    /**
     * start after stop binds a fresh socket.
     */
    fun stop() { jobs.forEach { it.cancel() }; jobs.clear(); socket?.close(); socket = null }

    private fun announce(s: DatagramSocket) {
        val payload = "KLCH1" + wireJson.encodeToString(Info.serializer(), infoProvider())
        val bytes = payload.toByteArray(Charsets.UTF_8)
        // Each target's send failure is ignored, so one unreachable address does not stop the
        // rest.
        for (t in broadcastTargets()) runCatching { s.send(DatagramPacket(bytes, bytes.size, t, port)) }
    }

    companion object {
        /**
         * With klich.beaconHost set, that single address replaces every other target, loopback
         * included.
         */
        fun broadcastTargets(): Set<InetAddress> = System.getProperty("klich.beaconHost")?.let { setOf(InetAddress.getByName(it)) } ?: buildSet {
            add(InetAddress.getByName("255.255.255.255"))
            runCatching {
                val ifaces = NetworkInterface.getNetworkInterfaces()
                while (ifaces.hasMoreElements()) {
                    val nif = ifaces.nextElement()
                    // Only up, non-loopback interfaces that report a broadcast address add
                    // targets; the set drops duplicates.
                    if (nif.isUp && !nif.isLoopback) for (a in nif.interfaceAddresses) a.broadcast?.let { add(it) }
                }
            }
            // Also announce on loopback when a transfer port override is set
            if (Integer.getInteger("klich.transferPort") != null) add(InetAddress.getLoopbackAddress())
        }
    }
}
