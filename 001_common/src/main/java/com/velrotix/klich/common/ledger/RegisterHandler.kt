/*
 * Decides and applies nick registrations against LedgerState. validate returns an error text or
 * null. apply decodes the body without a guard, so it relies on validate having passed. Each
 * registration fills names, nickOf and nicksOf together.
 */
package com.velrotix.klich.common.ledger

import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.unb64

/**
 * Регистрация ника. Правила:
 *  - ник уникален глобально;
 *  - ник = lowercase [a-z0-9_]{3,24};
 *  - свой аккаунт (peerId) может держать до 2 ников;
 *  - всего аккаунтов с никами не более 10 000.
 */
object RegisterHandler : TxHandler {
    private val NICK = Regex("^[a-z0-9_]{3,24}$")
    override fun validate(state: LedgerState, tx: Tx, block: Block?): String? {
        val b = runCatching { wireJson.decodeFromString(RegisterBody.serializer(), tx.body) }
            .getOrNull() ?: return "bad body"
        if (!NICK.matches(b.nick)) return "bad nick"
        if (b.nick in state.names) return "nick taken"
        if ((state.nicksOf[tx.from]?.size ?: 0) >= 2) return "nick limit"
        // Only new accounts hit the cap: with 10,000 entries in nicksOf, an account that already
        // holds one nick may still add its second.
        if (tx.from !in state.nicksOf && state.nicksOf.size >= 10_000) return "registration closed"
        runCatching {
            Crypto.decodePublic(unb64(b.encPub))
        }.onFailure { return "bad key" }
        return null
    }
    override fun apply(state: LedgerState, tx: Tx) {
        val b = wireJson.decodeFromString(RegisterBody.serializer(), tx.body)
        state.names[b.nick] = NameRecord(b.nick, tx.from, tx.sigPub, b.encPub, tx.ts)
        // The first nick an account registers stays in nickOf; later ones only grow nicksOf.
        state.nickOf.putIfAbsent(tx.from, b.nick)
        state.nicksOf[tx.from] = (state.nicksOf[tx.from] ?: emptyList()) + b.nick
    }
}
