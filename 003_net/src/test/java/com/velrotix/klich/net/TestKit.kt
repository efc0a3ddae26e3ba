/*
 * Test fixtures for the mesh tests: a throwaway identity, in-memory envelope, chunk and ack
 * stores, a recording ledger, and Node, which wires them into a MeshNode served by a LinkServer on
 * loopback. Node starts its server as soon as it is constructed and owns a scope that only stop
 * cancels, so every Node needs a stop call. until polls a condition every 20 ms and throws a
 * timeout once the limit passes.
 */
package com.velrotix.klich.net

import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.crypto.api.LocalIdentity
import com.velrotix.klich.common.ledger.Block
import com.velrotix.klich.common.ledger.NameRecord
import com.velrotix.klich.common.ledger.Tx
import com.velrotix.klich.common.model.ContactCard
import com.velrotix.klich.common.model.Envelope
import com.velrotix.klich.common.store.AckStore
import com.velrotix.klich.common.store.ChunkStore
import com.velrotix.klich.common.store.EnvelopeStore
import com.velrotix.klich.net.link.PeerAddress
import com.velrotix.klich.net.mesh.LedgerHooks
import com.velrotix.klich.net.mesh.MeshConfig
import com.velrotix.klich.net.mesh.MeshNode
import com.velrotix.klich.net.server.LinkServer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * Each instance makes new key pairs. sign and ecdhEncryption use the private halves, the public
 * keys are stored compressed, and the peer id is derived from the signing key.
 */
class TestId(private val nick: String) : LocalIdentity {
    private val sigKeys = Crypto.generateEphemeral()
    private val encKeys = Crypto.generateEphemeral()
    override val sigPub: ByteArray = Crypto.compress(sigKeys.public)
    override val encPub: ByteArray = Crypto.compress(encKeys.public)
    override val peerId: String = Crypto.peerIdOf(sigPub)
    override fun sign(data: ByteArray) = Crypto.sign(sigKeys.private, data)
    override fun ecdhEncryption(peerPublic: ByteArray) = Crypto.ecdh(encKeys.private, peerPublic)
    override fun card() = ContactCard.create(this, nick, emptyList())
}

class MemEnvelopes : EnvelopeStore {
    val m = ConcurrentHashMap<String, Envelope>()
    /**
     * True only for a new id; a duplicate keeps the first envelope.
     */
    override fun put(env: Envelope) = m.putIfAbsent(env.id, env) == null
    override fun get(id: String) = m[id]
    override fun has(id: String) = m.containsKey(id)
    override fun remove(id: String) { m.remove(id) }
    /**
     * Follows ConcurrentHashMap key order, which is not insertion order.
     */
    override fun ids(limit: Int) = m.keys.take(limit)
    override fun forRecipient(peerId: String, limit: Int) = m.values.filter { it.to == peerId }.take(limit)
    /**
     * Drops envelopes whose ttl is below now, so ttl is compared as an absolute time.
     */
    override fun purgeExpired(now: Long) { m.values.removeIf { it.ttl < now } }
}

class MemChunks : ChunkStore {
    val m = ConcurrentHashMap<String, Pair<ByteArray, String>>()
    override fun has(id: String) = m.containsKey(id)
    override fun get(id: String) = m[id]?.first
    /**
     * keepUntil is ignored and purgeExpired does nothing, so chunks are kept for the life of the
     * map; a duplicate id keeps its first data and owner.
     */
    override fun put(id: String, data: ByteArray, keepUntil: Long, owner: String) = m.putIfAbsent(id, data to owner) == null
    /**
     * Sums the byte sizes of every chunk stored under owner.
     */
    override fun usageOf(owner: String) = m.values.filter { it.second == owner }.sumOf { it.first.size.toLong() }
    override fun purgeExpired(now: Long) {}
    override fun flush() {}
}

class MemAcks : AckStore {
    val m = ConcurrentHashMap<String, ByteArray>()
    /**
     * expiresAt is ignored, and a repeated id overwrites the stored secret.
     */
    override fun put(id: String, secret: ByteArray, expiresAt: Long) { m[id] = secret }
    override fun get(id: String) = m[id]
    override fun recent(limit: Int) = m.entries.take(limit).map { it.key to it.value }
    override fun purgeExpired(now: Long) {}
}

/** Records what the mesh hands to the ledger. */
class FakeLedger(val blocks: List<Block> = emptyList(), val names: Map<String, NameRecord> = emptyMap()) : LedgerHooks {
    val got = ConcurrentHashMap.newKeySet<Any>()
    /**
     * Index of the last block: two blocks give 1, and an empty list gives -1.
     */
    override fun height() = blocks.size - 1L
    /**
     * from is used as a list index, so from 1 with two blocks returns only the second.
     */
    override fun blocksFrom(from: Long, max: Int) = blocks.drop(from.toInt()).take(max)
    /**
     * Records each block paired with fromNode; MeshNodeTest polls got for these pairs.
     */
    override fun onBlocks(blocks: List<Block>, fromNode: Boolean) = got.addAll(blocks.map { it to fromNode })
    override fun onTx(tx: Tx) = got.add(tx)
    override fun lookup(nick: String) = names[nick]
    override fun pendingTxs() = emptyList<Tx>()
}

/** A MeshNode with in-memory stores behind a LinkServer on 127.0.0.1. */
class Node(isNode: Boolean = false, cfg: MeshConfig = MeshConfig(isNode)) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val id = TestId(if (isNode) "node" else "client")
    val envs = MemEnvelopes()
    val chunks = MemChunks()
    val acks = MemAcks()
    val mesh = MeshNode(id, envs, chunks, acks, cfg, scope)
    val server = LinkServer(mesh, scope, host = "127.0.0.1").also { it.start() }
    /**
     * Read again on every access, so it carries the port the server actually bound.
     */
    val addr get() = PeerAddress("127.0.0.1", server.port, tls = false, peerId = id.peerId)
    fun stop() { server.stop(); mesh.stop(); scope.cancel() }
}

suspend fun until(ms: Long = 10_000, cond: () -> Boolean) = withTimeout(ms) { while (!cond()) delay(20) }
