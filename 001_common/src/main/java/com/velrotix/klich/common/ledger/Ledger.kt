package com.velrotix.klich.common.ledger

import com.velrotix.klich.common.unb64
import com.velrotix.klich.common.crypto.Crypto

/**
 * The klich ledger: an append-only chain of hash-linked blocks.
 *
 * A block may only be appended by a validator if that validator is in the
 * current [LedgerState.validators] list; the first block (height 0) declares
 * who the initial validators are and must be produced by one of them (and, if
 * [trustedValidators] is not empty, by one of those). State kept per block:
 *
 * ```
 * nick -> NameRecord
 * peerId -> nick, nicks
 * peerId -> balance
 * peerId -> nonce
 * peerId -> MoveBody
 * ```
 *
 * This class applies validated blocks and enforces block ordering (height, prev
 * hash, signature). [neverValid] computes the ids of txs that fail to apply.
 */
class Ledger(private val trustedValidators: Set<String> = emptySet()) {

    /**
     * An empty chain reports -1, so the next expected height is always height + 1.
     */
    val height: Long get() = synchronized(this) { _blocks.size - 1L }
    val tipHash: String get() = synchronized(this) { _blocks.lastOrNull()?.hash ?: GENESIS_PREV }

    /** A copy of consecutive blocks starting at [from], up to [max]. Empty if none. */
    fun blocksFrom(from: Long, max: Int): List<Block> = synchronized(this) {
        if (from < 0 || from >= _blocks.size) return emptyList()
        // The end index is computed in Long so from + max cannot overflow Int; toList detaches the
        // result from later appends.
        _blocks.subList(from.toInt(), minOf(_blocks.size.toLong(), from + max).toInt()).toList()
    }

    fun lookup(nick: String): NameRecord? = synchronized(this) { state.names[nick.lowercase()] }
    fun nickOf(peerId: String): String? = synchronized(this) { state.nickOf[peerId] }
    /** All nicknames bound to [peerId]. */
    fun nicksOf(peerId: String): List<String> = synchronized(this) { state.nicksOf[peerId].orEmpty() }
    /** Nicknames starting with [prefix] (a leading "@" is ignored), shortest first, at most [limit]. */
    fun nicksStarting(prefix: String, limit: Int): List<NameRecord> = synchronized(this) {
        val p = prefix.trim().lowercase().removePrefix("@")
        if (p.isEmpty()) emptyList()
        else state.names.values
            .filter { it.nick.startsWith(p) }
            .sortedBy { it.nick.length }
            .take(limit)
    }
    fun balance(peerId: String): Long = synchronized(this) { state.balance(peerId) }
    fun nonce(peerId: String): Long = synchronized(this) { state.nonce(peerId) }

    /**
     * The identity [peerId] has moved to (see [MoveBody]), or null. Follows the
     * chain of moves for at most 16 steps and stops before a move that leads
     * back to [peerId].
     */
    fun movedTo(peerId: String): MoveBody? = synchronized(this) {
        var cur = state.moved[peerId] ?: return null
        repeat(16) { // bound the walk
            val next = state.moved[cur.to] ?: return cur
            if (next.to == peerId) return cur // cycle: stop before returning to peerId
            cur = next
        }
        return cur
    }

    /** The internal tx-type -> executor table. */
    private val handlers: MutableMap<String, TxHandler> = mutableMapOf(
        "register" to RegisterHandler,
        "transfer" to TransferHandler,
        "reward" to RewardHandler,
        "release" to ReleaseHandler,
        "move" to MoveHandler,
        "admin_release" to AdminReleaseHandler,
    )

    private val _blocks = mutableListOf<Block>()
    private var state = LedgerState()

    /** Apply a block if it extends the chain, is validator-signed, and all its txs apply cleanly. */
    @Synchronized
    fun append(block: Block): Boolean {
        // With 3 blocks stored (heights 0..2), only height 3 is accepted.
        if (block.height != _blocks.size.toLong()) return false
        // While the chain is empty the tip is GENESIS_PREV, so block 0 must carry it as prev.
        if (block.prev != tipHash) return false
        if (block.computeHash() != block.hash) return false
        val vPub = runCatching { block.validatorPub.unb64() }.getOrElse { return false }
        if (Crypto.peerIdOf(vPub) != block.validator) return false
        // An undecodable sig is passed as an empty array instead of throwing out of append.
        if (!Crypto.verify(vPub, block.hash.toByteArray(), runCatching { block.sig.unb64() }.getOrDefault(ByteArray(0)))) return false

        // Every change goes to a copy; state and _blocks are replaced only after all txs apply, so
        // a rejected block leaves the ledger unchanged.
        val work = state.copy()
        if (block.height == 0L) {
            // Block 0 declares its own validator set and must be signed by a member of it.
            if (block.validators.isEmpty() || block.validator !in block.validators) return false
            if (trustedValidators.isNotEmpty() && block.validator !in trustedValidators) return false
            work.validators = block.validators
        } else if (block.validator !in work.validators) {
            return false
        }

        for (tx in block.txs) {
            // Block txs need exactly the next nonce, so one sender's txs must sit in consecutive
            // nonce order within the block.
            if (checkAgainst(work, tx, block, strictNonce = true) != null) return false
            applyTo(work, tx)
        }
        state = work
        _blocks.add(block)
        return true
    }

    /** Ids in [txs] that fail to apply when applied in nonce order on a copy of the current state. */
    @Synchronized
    fun neverValid(txs: List<Tx>): Set<String> {
        val work = state.copy()
        val bad = HashSet<String>()
        // Sorting by nonce lets each sender's txs apply in sequence; nonces are not checked here,
        // so a gap never marks a tx bad.
        for (tx in txs.sortedBy { it.nonce }) {
            val ok = handlers[tx.type] != null && tx.verifySignature() &&
                handlers.getValue(tx.type).validate(work, tx, null) == null
            if (ok) applyTo(work, tx) else bad.add(tx.id)
        }
        return bad
    }

    /** Pure precheck against the current state; null if valid, else a reason. */
    @Synchronized
    fun checkTx(tx: Tx): String? = checkAgainst(state, tx, null, strictNonce = false)

    private fun checkAgainst(state: LedgerState, tx: Tx, block: Block?, strictNonce: Boolean): String? {
        if (!tx.verifySignature()) return "bad signature"
        val handler = handlers[tx.type] ?: return "unknown type"
        val expected = state.nonce(tx.from) + 1
        if (strictNonce && tx.nonce != expected) return "bad nonce"
        // The precheck lets a tx wait ahead of its turn: last applied nonce 5 accepts nonces 6
        // through 22.
        if (!strictNonce && tx.nonce !in expected..expected + 16) return "bad nonce"
        return handler.validate(state, tx, block)
    }

    private fun applyTo(state: LedgerState, tx: Tx) {
        handlers.getValue(tx.type).apply(state, tx)
        // The sender's stored nonce becomes this tx's nonce, which the next strict check expects
        // plus one.
        state.nonces[tx.from] = tx.nonce
    }

    companion object {
        private val GENESIS_PREV = "0".repeat(64)
    }
}

/** Whether this block's hash is consistent, signed by its declared validator, and that key derives to it. */
fun Block.signedByValidator(): Boolean = runCatching {
    // Any throw while decoding or verifying yields false rather than an exception.
    val vPub = validatorPub.unb64()
    computeHash() == hash && Crypto.peerIdOf(vPub) == validator &&
        Crypto.verify(vPub, hash.toByteArray(), sig.unb64())
}.getOrDefault(false)
