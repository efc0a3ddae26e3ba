package com.velrotix.klich.common.ledger

/**
 * TransferHandler.apply does no checks, so call validate before apply.
 */
interface TxHandler {
    /** Returns null if the tx is valid against [state] at this position in [block], else a reason. */
    fun validate(state: LedgerState, tx: Tx, block: Block?): String?
    fun apply(state: LedgerState, tx: Tx)
}
