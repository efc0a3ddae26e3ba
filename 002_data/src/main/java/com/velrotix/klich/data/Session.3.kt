package com.velrotix.klich.data

import com.velrotix.klich.common.now
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.NetMode
import com.velrotix.klich.net.discovery.LanBeacon
import com.velrotix.klich.net.link.PeerAddress
import com.velrotix.klich.net.mesh.LinkKind
import com.velrotix.klich.net.mesh.MeshNode
import com.velrotix.klich.net.server.LinkServer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class Session(val settingsStore: SettingsStore) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val mesh = MeshNode()
    private val server = LinkServer()
    private val beacon = LanBeacon()

    // node dial backoff: url -> (nextAttemptAt, delayMs)
    private val backoff = ConcurrentHashMap<String, Pair<Long, Long>>()

    private val _clockSkew = MutableStateFlow(0L)
    val clockSkew: StateFlow<Long> = _clockSkew.asStateFlow()
    private var clockCheckedAt = 0L

    private companion object

    private suspend fun nodeDialer() {
        if (settingsStore.value.mode == NetMode.P2P) {
            settingsStore.update { it.copy(mode = NetMode.NODE) }
        }
        var tickN = 0
        while (scope.isActive) {
            val s = settingsStore.value
            val nodeLinks = mesh.peersFlow.value.filter { it.isNode }
                .distinctBy { it.peerId }
            // With more than two node links and every RTT known, keep the two
            // fastest, drop the rest and hold off redialing them for ten minutes.
            if (nodeLinks.size > 2 && nodeLinks.all { it.rttMs >= 0 }) {
                val drop = nodeLinks.sortedBy { it.rttMs }.drop(2).map { it.peerId }.toSet()
                mesh.disconnect { it.isNode && it.peerId in drop }
                (s.nodes + s.learnedNodes)
                    .filter { PeerAddress.parse(it)?.peerId in drop }
                    .forEach { backoff[it] = (now() + 600_000L) to 60_000L }
            }
            tickN++
            if (tickN % 20 == 1) mesh.pingNodes()
            if (tickN % 10 == 0 && nodeLinks.isNotEmpty()) {
                followFounder()
                syncSubs()
            }
            // The clock is only checked while no node link exists, after five ticks (about 15 s),
            // and at most every five minutes. A node link clears the reported skew.
            if (nodeLinks.isNotEmpty()) _clockSkew.value = 0L
            else if (tickN > 5 && now() - clockCheckedAt > 5 * 60_000L) scope.launch { checkClock() }
            if (nodeLinks.size < 2) {
                val already = mesh.linkedAddresses()
                val connected = nodeLinks.map { it.peerId }.toSet()
                val initiating = HashSet<String>()
                (s.nodes + s.learnedNodes).distinct().forEach { raw ->
                    val addr = PeerAddress.parse(raw) ?: return@forEach
                    if (addr.toString() in already) return@forEach
                    // Several raw addresses can share a peerId. Only the first one is dialed per
                    // tick, and peers already linked are skipped.
                    addr.peerId?.let { if (it in connected || !initiating.add(it)) return@forEach }
                    // Addresses with no backoff entry are due at once.
                    val (next, _) = backoff[raw] ?: (0L to 0L)
                    if (now() >= next) {
                        scope.launch {
                            val ok = dialOnce(addr, LinkKind.NODE)
                            val prev = backoff[raw]?.second ?: 0L
                            val cap = if (mesh.peersFlow.value.any { it.isNode }) 60_000L else 15_000L
                            // A failed dial doubles the previous delay within 2 s and the cap.
                            // With no node link the delays go 2, 4, 8, 15, 15 s; once one node
                            // link exists the cap is 60 s. Success resets the delay to 0.
                            val newDelay = if (ok) 0L else (prev * 2).coerceIn(2_000L, cap)
                            backoff[raw] = (now() + newDelay) to newDelay
                        }
                    }
                }
            }
            delay(3_000)
        }
    }

    // Estimates clock skew from the HTTP Date header of the first node that answers.
    private suspend fun checkClock() = withContext(Dispatchers.IO) {
        clockCheckedAt = now()
        val s = settingsStore.value
        var serverTime: Long? = null
        for (raw in (s.nodes + s.learnedNodes).distinct()) {
            val httpBase = when {
                // Only scheme and host:port are kept. The path and fragment are dropped before the
                // HEAD request.
                raw.startsWith("wss://") -> "https://" + raw.substringAfter("://").substringBefore('/').substringBefore('#')
                raw.startsWith("ws://") -> "http://" + raw.substringAfter("://").substringBefore('/').substringBefore('#')
                else -> continue
            }
            val dateHeader = runCatching {
                val c = java.net.URL("$httpBase/").openConnection() as java.net.HttpURLConnection
                c.requestMethod = "HEAD"
                c.connectTimeout = 8_000
                c.readTimeout = 8_000
                // Reading responseCode sends the request. Any failure yields null and the next
                // node is tried.
                try { c.responseCode; c.getHeaderField("Date") } finally { c.disconnect() }
            }.getOrNull() ?: continue
            serverTime = runCatching {
                java.time.ZonedDateTime.parse(dateHeader, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli()
            }.getOrElse { null }
            if (serverTime != null) break
        }
        val st = serverTime ?: return@withContext
        val skew = st - now()
        // Skew is server time minus local time, so positive means the local clock is behind.
        // Anything within four minutes is reported as zero.
        _clockSkew.value = if (kotlin.math.abs(skew) > 4 * 60_000L) skew else 0L
    }

    fun stop() {
        beacon.stop(); server.stop(); mesh.stop(); scope.cancel()
    }
}
