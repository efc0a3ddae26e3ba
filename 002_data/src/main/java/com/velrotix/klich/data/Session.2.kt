package com.velrotix.klich.data

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.common.now
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.repository.LedgerRepository
import com.velrotix.klich.net.discovery.Discovered
import com.velrotix.klich.net.discovery.LanBeacon
import com.velrotix.klich.net.mesh.MeshNode
import com.velrotix.klich.net.server.LinkServer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class Session(
    private val platformName: String,
    val account: WalletAccount,
    private val settingsStore: SettingsStore,
    val ledger: LedgerRepository,
    val mesh: MeshNode,
    private val server: LinkServer,
    private val beacon: LanBeacon,
) {

    /**
     * SupervisorJob keeps one failed loop from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob())

    private val discovered = ConcurrentHashMap<String, Pair<Discovered, Long>>()
    private val dropUntil = ConcurrentHashMap<String, Long>()

    fun start() {
        if (settingsStore.value.deviceId.isBlank()) settingsStore.update { it.copy(deviceId = now().toString()) }
        account.nick = settingsStore.value.nick
        ensureSelfChat()
        account.nodes = settingsStore.value.nodes.filter { it.startsWith("wss://") }.take(3)
        // The ledger and callbacks are set before mesh.start() so early envelopes and acks are not
        // missed.
        mesh.ledger = ledger
        mesh.onEnvelope = {
            env -> onEnvelope(env)
        }
        mesh.onAck = { id, secret -> onAck(id, secret) }
        mesh.start()
        server.start()
        beacon.start()
        scope.launch { beacon.found.collect { f ->
            val ws = "ws://${f.wsUrl}"; if (dropUntil[ws]?.let { now() < it } == true) return@collect
            discovered[ws] = f to now()
        } }
        scope.launch { mesh.events.collect { refreshNearby() } }
        scope.launch { nodeDialer() }
        // Every 5 s drop peers not seen for more than 20 s.
        scope.launch { while (isActive) {
            delay(5_000)
            // A peer last seen at 0 s is removed at the first check after 20 s, so it can linger
            // up to 25 s.
            val t = now(); discovered.entries.removeIf { t - it.value.second > 20_000 }
            refreshNearby()
        } }
        // Only a greater height is stored, so the saved height never goes backwards.
        scope.launch { ledger.heightFlow.collect { h -> if (h > settingsStore.value.ledgerHeight) settingsStore.update { it.copy(ledgerHeight = h) } } }
        scope.launch {
            contacts.state.map { it.size }.distinctUntilChanged().collect { askMissingProfiles() }
        }
        scope.launch { delay(20_000); askMissingProfiles() }
        // Re-submit our own pending transactions every 20 s.
        scope.launch { while (isActive) {
            delay(20_000)
            for (tx in ledger.ownPending()) mesh.submitTx(tx)
        } }
        scope.launch { while (isActive) { syncOut(SyncPacket(deviceId, "device", deviceName = platformName), 12 * 3_600_000L); delay(6 * 3_600_000L) } }
        // historyAsked is set after sending, so hello goes out only on the first start.
        if (!settingsStore.value.historyAsked) { syncOut(SyncPacket(deviceId, "hello"), 48 * 3_600_000L); settingsStore.update { it.copy(historyAsked = true) } }
    }
}
