package com.velrotix.klich.net.mesh

import com.velrotix.klich.common.ledger.Block
import com.velrotix.klich.common.ledger.NameRecord
import com.velrotix.klich.common.ledger.Tx

/**
 * Мост к общему Ledger (com.velrotix.klich.common.ledger): ядро отдаёт блоки и транзакции
 * как есть и получает в ответ ок/отказ.
 */
interface LedgerHooks {
    /** Текущая высота цепи. */
    fun height(): Long
    /** Блоки начиная с [from], не больше [max]. */
    fun blocksFrom(from: Long, max: Int): List<Block>
    /** Применить полученные блоки; true — приняты. */
    fun onBlocks(blocks: List<Block>, fromNode: Boolean): Boolean
    /** Принять транзакцию; false — отказ. */
    fun onTx(tx: Tx): Boolean
    /** Разрешить ник в запись имени; null — такого нет. */
    fun lookup(nick: String): NameRecord?
    /** Пул ожидающих транзакций. */
    fun pendingTxs(): List<Tx>
}
