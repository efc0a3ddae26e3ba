/*
 * Test helpers for one relay node and several accounts. TestNet starts the relay in a folder under
 * the given directory and creates KlichCore instances in sibling folders, each pointed at the
 * relay's address. Tests call account() to get a signed-up session that already has a node link,
 * contacts() to pair two sessions, and close() to log every created core out before the relay
 * stops.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.model.Invite
import com.velrotix.klich.data.common.Result
import com.velrotix.klich.data.model.ContactStatus
import com.velrotix.klich.relay.RelayNode
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath

/**
 * Used by sign-up here and by tests that sign in again, so one constant keeps the passwords
 * matching.
 */
const val PASSWORD = "password-1"

/** Waits, up to [timeoutMs], for the first value that meets [predicate]. */
suspend fun <T> Flow<T>.await(timeoutMs: Long = 20_000, predicate: (T) -> Boolean): T = withTimeout(timeoutMs) { first(predicate) }

/** Waits for [check] to hold on state that has no flow to watch (the relay's records). */
suspend fun until(check: suspend () -> Boolean) = flow { while (true) { emit(check()); delay(50) } }.await { it }

/** An in-process relay stand-in and accounts in one temporary folder, each core listing the relay as its node. */
class TestNet(private val dir: File, gifs: File? = null, sources: File? = null, turn: List<String> = emptyList()) : AutoCloseable {
    /**
     * The relay's data lives under dir/relay, apart from the account folders.
     */
    val relay = RelayNode(File(dir, "relay"), gifDir = gifs, sourceDir = sources, turnUrls = turn, blockMs = 200)
    /**
     * The returned address becomes each core's only node unless core() is given another list.
     */
    val address = relay.start()
    val cores = mutableListOf<KlichCore>()

    /**
     * Each core is recorded in cores so that close() can log it out.
     */
    fun core(name: String, nodes: List<String> = listOf(address)) =
        KlichCore(File(dir, name).toOkioPath(), "test", nodes).also { cores += it }

    /** Signs up [nick] and waits for its node link. */
    suspend fun account(nick: String): Session {
        // The cast fails the test with a ClassCastException when sign-up returns anything but
        // Success.
        val s = (core(nick).signUp(nick, PASSWORD.toCharArray()) as Result.Success).data
        // nodes > 0 means the session reports at least one node link; the wait gives up after the
        // default 20,000 ms.
        s.netState.await { it.nodes > 0 }
        return s
    }

    /** [a] asks [b] by invite and [b] accepts; returns once both see the other as ACCEPTED. */
    suspend fun contacts(a: Session, b: Session) {
        a.requestContact(Invite.decode(b.inviteCode())!!)
        // Waits until a's request shows in b's contacts before b accepts it.
        b.contacts.state.await { l -> l.any { it.peerId == a.peerId } }
        b.accept(a.peerId)
        a.contacts.state.await { l -> l.any { it.peerId == b.peerId && it.status == ContactStatus.ACCEPTED } }
    }

    override fun close() {
        // Cores are logged out before the relay stops.
        cores.forEach { it.logout() }
        relay.stop()
    }
}
