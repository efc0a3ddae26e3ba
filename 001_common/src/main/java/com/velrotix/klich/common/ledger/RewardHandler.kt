/*
 * Checks and applies reward transactions. A reward mints currency by adding to a balance in
 * LedgerState without debiting any account.
 */
package com.velrotix.klich.common.ledger

import com.velrotix.klich.common.isHexId
import com.velrotix.klich.common.model.wireJson

/**
 * «Исключительная» валюта: эмитируется только валидатором своего блока.
 */
object RewardHandler : TxHandler {
    override fun validate(state: LedgerState, tx: Tx, block: Block?): String? {
        // A null block, as when a transaction is checked outside block processing, always fails
        // here.
        if (block == null || tx.from != block.validator) return "reward only by validator"
        val b = runCatching { wireJson.decodeFromString(RewardBody.serializer(), tx.body) }
            .getOrNull() ?: return "bad body"
        // Both ends count: 1 and 1000 pass, while 0 and 1001 fail.
        if (b.amount !in 1..1000) return "bad amount"
        if (!isHexId(b.to, 32)) return "bad recipient"
        return null
    }
    override fun apply(state: LedgerState, tx: Tx) {
        val b = wireJson.decodeFromString(RewardBody.serializer(), tx.body)
        state.balances[b.to] = state.balance(b.to) + b.amount
    }
}
