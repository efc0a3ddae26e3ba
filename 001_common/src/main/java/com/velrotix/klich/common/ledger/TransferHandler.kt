/*
 * Checks and carries out transfer transactions: validate decodes the body and rejects bad amounts,
 * the sender as recipient, malformed recipients or too small a sender balance; apply then moves
 * the amount from the sender to the recipient.
 */
package com.velrotix.klich.common.ledger

import com.velrotix.klich.common.isHexId
import com.velrotix.klich.common.model.wireJson

object TransferHandler : TxHandler {
    override fun validate(state: LedgerState, tx: Tx, block: Block?): String? {
        val b = runCatching { wireJson.decodeFromString<TransferBody>(tx.body) }.getOrNull() ?: return "bad body"
        if (b.amount <= 0) return "bad amount"
        if (!isHexId(b.to, 32) || b.to == tx.from) return "bad recipient"
        if (state.balance(tx.from) < b.amount) return "insufficient funds"
        return null
    }
    override fun apply(state: LedgerState, tx: Tx) {
        // This decode is not caught, so apply should only run on a tx that validate accepted.
        val b = wireJson.decodeFromString<TransferBody>(tx.body)
        state.balances[tx.from] = state.balance(tx.from) - b.amount
        state.balances[b.to] = state.balance(b.to) + b.amount
    }
}
