// Stand-in relay node (not the real node server): the ledger with a pool of pending txs, and the
// validator that signs blocks with the relay's own identity.
package com.velrotix.klich.relay

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.crypto.api.LocalIdentity
import com.velrotix.klich.common.ledger.Block
import com.velrotix.klich.common.ledger.Ledger
import com.velrotix.klich.common.ledger.NameRecord
import com.velrotix.klich.common.ledger.RewardBody
import com.velrotix.klich.common.ledger.Tx
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.now
import com.velrotix.klich.net.mesh.LedgerHooks
import java.util.concurrent.ConcurrentHashMap

class RelayLedger(private val me: LocalIdentity) : LedgerHooks {
    val ledger = Ledger(setOf(me.peerId))
    private val pool = ConcurrentHashMap<String, Tx>()

    override fun height(): Long = ledger.height
    override fun blocksFrom(from: Long, max: Int): List<Block> = ledger.blocksFrom(from, max)
    /** Blocks are made here; a block from elsewhere is taken only when it extends this chain. */
    override fun onBlocks(blocks: List<Block>, fromNode: Boolean): Boolean =
        blocks.sortedBy { it.height }.count { ledger.append(it) } > 0
    override fun onTx(tx: Tx): Boolean {
        if (pool.containsKey(tx.id) || ledger.checkTx(tx) != null) return false
        pool[tx.id] = tx
        return true
    }
    override fun lookup(nick: String): NameRecord? = ledger.lookup(nick)
    override fun pendingTxs(): List<Tx> = pool.values.toList()

    /** Queues a reward of [amount] to [to]; only the validator may mint, inside its own block. */
    fun reward(to: String, amount: Long, reason: String = "") {
        val nonce = maxOf(ledger.nonce(me.peerId), pool.values.filter { it.from == me.peerId }.maxOfOrNull { it.nonce } ?: 0) + 1
        val tx = Tx.create(me, "reward", nonce, wireJson.encodeToString(RewardBody.serializer(), RewardBody(to, amount, reason)))
        pool[tx.id] = tx
    }

    /**
     * Signs the next block: the genesis block that names this relay as the validator, then blocks of
     * the pending txs that follow each sender's nonce. Returns it once appended, else null.
     */
    @Synchronized
    fun mint(): Block? {
        pool.values.removeIf { it.nonce <= ledger.nonce(it.from) }
        val next = HashMap<String, Long>()
        val txs = if (ledger.height < 0) emptyList() else pool.values.sortedWith(compareBy({ it.from }, { it.nonce }))
            .filter { tx -> (tx.nonce == next.getOrPut(tx.from) { ledger.nonce(tx.from) + 1 }).also { if (it) next[tx.from] = tx.nonce + 1 } }
        if (ledger.height >= 0 && txs.isEmpty()) return null
        val draft = Block(ledger.height + 1, ledger.tipHash, now(), me.peerId, b64(me.sigPub), txs,
            if (ledger.height < 0) listOf(me.peerId) else emptyList())
        val hash = draft.computeHash()
        val block = draft.copy(hash = hash, sig = b64(me.sign(hash.toByteArray())))
        if (ledger.append(block)) {
            txs.forEach { pool.remove(it.id) }
            return block
        }
        // One bad tx spoils the block: drop those that can never apply and try again next round.
        ledger.neverValid(txs).forEach { pool.remove(it) }
        return null
    }
}
