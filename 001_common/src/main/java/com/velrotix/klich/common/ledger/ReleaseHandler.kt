/*
 * Releases a nick owned by the sender, undoing what RegisterHandler wrote to names, nicksOf and
 * nickOf.
 */
package com.velrotix.klich.common.ledger

import com.velrotix.klich.common.model.wireJson

/** Освобождение ника. Только владелец. */
object ReleaseHandler : TxHandler {
    override fun validate(state: LedgerState, tx: Tx, block: Block?): String? {
        val b = runCatching { wireJson.decodeFromString(RegisterBody.serializer(), tx.body) }
            .getOrNull() ?: return "bad body"
        // An unregistered nick gives null, which differs from tx.from, so it also fails as not
        // owner.
        if (state.names[b.nick]?.peerId != tx.from) return "not owner"
        return null
    }
    override fun apply(state: LedgerState, tx: Tx) {
        val b = wireJson.decodeFromString(RegisterBody.serializer(), tx.body)
        state.names.remove(b.nick)
        val rest = (state.nicksOf[tx.from] ?: emptyList()) - b.nick
        if (rest.isEmpty()) { state.nicksOf.remove(tx.from); state.nickOf.remove(tx.from) }
        else {
            state.nicksOf[tx.from] = rest
            // If the primary nick was released, the earliest remaining nick in nicksOf becomes
            // primary.
            if (state.nickOf[tx.from] == b.nick) state.nickOf[tx.from] = rest.first()
        }
    }
}
