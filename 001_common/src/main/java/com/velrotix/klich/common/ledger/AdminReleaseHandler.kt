package com.velrotix.klich.common.ledger

import com.velrotix.klich.common.model.wireJson

/**
 * Validator-only release of a nick. Only a current validator may release, and the nick must
 * have an existing record. The body uses the RegisterBody wire shape ({nick}).
 */
object AdminReleaseHandler : TxHandler {
    override fun validate(state: LedgerState, tx: Tx, block: Block?): String? {
        if (tx.from !in state.validators) return "not validator"
        val b = runCatching { wireJson.decodeFromString(RegisterBody.serializer(), tx.body) }.getOrNull()
            ?: return "bad body"
        if (state.names[b.nick] == null) return "no such nick"
        return null
    }

    override fun apply(state: LedgerState, tx: Tx) {
        // Runs only after validate, so the body decodes; otherwise this throws.
        val b = wireJson.decodeFromString(RegisterBody.serializer(), tx.body)
        val prev = state.names.remove(b.nick) ?: return
        val owner = prev.peerId ?: return                      // no owning peer: no peer index to prune
        // Nicks the owner keeps after this release.
        val rest = (state.nicksOf[owner] ?: emptyList()) - b.nick
        if (rest.isEmpty()) {
            state.nicksOf.remove(owner); state.nickOf.remove(owner)
        } else {
            state.nicksOf[owner] = rest
            // If the released nick was the primary one, the first remaining nick becomes primary.
            if (state.nickOf[owner] == b.nick) state.nickOf[owner] = rest.first()
        }
    }
}
