/*
 * Holds the state that Ledger edits only on a copy, swapping it in once a whole block applies.
 */
package com.velrotix.klich.common.ledger

class LedgerState(
    val names: HashMap<String, NameRecord> = HashMap(),
    val nickOf: HashMap<String, String> = HashMap(),
    val nicksOf: HashMap<String, List<String>> = HashMap(),
    val balances: HashMap<String, Long> = HashMap(),
    val nonces: HashMap<String, Long> = HashMap(),
    var validators: List<String> = emptyList(),
    val moved: HashMap<String, MoveBody> = HashMap(),
) {
    /**
     * A peer with no entry reads as balance 0 and nonce 0.
     */
    fun balance(peerId: String) = balances[peerId] ?: 0L
    fun nonce(peerId: String) = nonces[peerId] ?: 0L

    /**
     * Maps are copied one level deep, and the validators list is shared rather than copied.
     */
    fun copy() = LedgerState(
        HashMap(names), HashMap(nickOf), HashMap(nicksOf),
        HashMap(balances), HashMap(nonces), validators, HashMap(moved),
    )
}
