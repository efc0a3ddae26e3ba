/*
 * Checks and applies a nick transfer. validate decodes a MoveBody and rejects it unless the sender
 * owns the nick, `to` equals the id derived from toSigPub, `to` differs from the sender and the
 * target holds fewer than two nicks. apply then rewrites the record with the target's keys,
 * repairs both reverse indexes and stores the body under the sender in `moved`.
 */
package com.velrotix.klich.common.ledger

import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.unb64
import kotlinx.serialization.decodeFromString

/** Владелец nick переносит запись на другой peer_id. Не более 2 ников на keys — на приёмнике. */
object MoveHandler : TxHandler {
    override fun validate(state: LedgerState, tx: Tx, block: Block?): String? {
        val body = runCatching { wireJson.decodeFromString(MoveBody.serializer(), tx.body) }.getOrNull()
            ?: return "bad body"
        if (state.names[body.nick]?.peerId != tx.from) return "not owner"
        val derived = runCatching { Crypto.peerIdOf(unb64(body.toSigPub)) }.getOrNull() ?: return "bad target"
        if (derived != body.to) return "bad target"
        if (body.to == tx.from) return "same key"
        if ((state.nicksOf[body.to]?.size ?: 0) >= 2) return "nick limit"
        return null
    }

    override fun apply(state: LedgerState, tx: Tx) {
        val body = wireJson.decodeFromString<MoveBody>(tx.body)
        state.names[body.nick] = NameRecord(body.nick, body.to, body.toSigPub, body.toEncPub, tx.ts)
        // обновляем обратные индексы
        val fromRest = (state.nicksOf[tx.from].orEmpty() - body.nick)
        // Once a sender's last nick leaves, both its index entries are dropped. Otherwise its
        // primary nick falls back to the first remaining one, but only if the moved nick was
        // primary.
        if (fromRest.isEmpty()) { state.nicksOf.remove(tx.from); state.nickOf.remove(tx.from) }
        else { state.nicksOf[tx.from] = fromRest; if (state.nickOf[tx.from] == body.nick) state.nickOf[tx.from] = fromRest.first() }
        // The target keeps any existing primary nick. The moved nick becomes primary only when the
        // target had none.
        state.nickOf.putIfAbsent(body.to, body.nick)
        state.nicksOf[body.to] = state.nicksOf[body.to].orEmpty() + body.nick
        state.moved[tx.from] = body
    }
}
