package com.velrotix.klich.data.repository

import com.velrotix.klich.common.crypto.api.LocalIdentity
import com.velrotix.klich.common.ledger.Block
import com.velrotix.klich.common.ledger.Ledger
import com.velrotix.klich.common.ledger.MoveBody
import com.velrotix.klich.common.ledger.NameRecord
import com.velrotix.klich.common.ledger.Tx
import com.velrotix.klich.common.ledger.signedByValidator
import com.velrotix.klich.data.local.LedgerStore
import com.velrotix.klich.net.mesh.LedgerHooks
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Локальный реестр: хранит принятые блоки и ожидающие операции, служит
 * [LedgerHooks] для mesh.
 */
class LedgerRepository(
    private val store: LedgerStore,
    trusted: Set<String> = emptySet(),
    private val me: LocalIdentity? = null,
) : LedgerHooks {

    private var ledger = Ledger(trusted)
    /** Доверенные валидаторы. Только блок от них может вызвать пересборку
     *  цепи ([restart]). */
    private val trustedSet = trusted
    /** Поданные, но ещё не включённые в блок операции. */
    private val mempool = ConcurrentHashMap<String, Tx>()
    /** Свои операции, ждущие включения. Сохраняются на диск, пока не попадут
     *  в принятый блок; хранятся отдельно от mempool. */
    private val own = ConcurrentHashMap<String, Tx>()
    private val _height = MutableStateFlow(-1L)
    val heightFlow: StateFlow<Long> = _height
    /** Когда последний раз пересобирали цепь рестартом (анти-шторм). */
    private var lastRestart = 0L

    init {
        // Восстанавливаем с диска; первый блок, не принятый [Ledger.append],
        // останавливает загрузку.
        for (b in store.loadBlocks()) {
            // The remaining blocks are ignored, so the chain restored from disk is the longest
            // valid prefix.
            if (!ledger.append(b)) break
        }
        // Свои ожидавшие включения ходы — тоже с диска.
        for (t in store.loadPending()) own[t.id] = t
        _height.value = ledger.height
        // Убираем из ожидания то, что уже вошло в цепь.
        dropIncluded()
    }

    val chain get() = ledger

    /** Пустая ли цепь (нет ни одного блока). */
    val isEmpty: Boolean get() = ledger.height < 0

    /** Следующий нонс для счёта. Учитывает свои ожидающие операции, иначе две
     *  подряд получили бы один нонс. */
    fun nextNonce(peerId: String): Long =
        maxOf(ledger.nonce(peerId), own.values.filter { it.from == peerId }.maxOfOrNull { it.nonce } ?: 0L) + 1

    /** Поставить свою операцию в ожидание (сохраняем — переживёт рестарт). */
    @Synchronized
    fun addOwn(tx: Tx) {
        own[tx.id] = tx
        store.savePending(own.values.toList())
    }

    /** Свои операции, ждущие включения. */
    fun ownPending(): List<Tx> = own.values.toList()

    /** Id своих ожидающих операций счёта, которые [Ledger.neverValid] считает
     *  заведомо невалидными. */
    fun ownNeverValid(peerId: String): Set<String> =
        ledger.neverValid(own.values.filter { it.from == peerId })

    fun balance(peerId: String): Long = ledger.balance(peerId)
    fun nickOf(peerId: String): String? = ledger.nickOf(peerId)

    // --- LedgerHooks ---

    override fun height(): Long = ledger.height

    override fun blocksFrom(from: Long, max: Int): List<Block> = ledger.blocksFrom(from, max)

    @Synchronized
    override fun onBlocks(blocks: List<Block>, fromNode: Boolean): Boolean {
        var added = false
        for (b in blocks.sortedBy { it.height }) {
            if (b.height <= ledger.height) {
                val mine = ledger.blocksFrom(b.height, 1).firstOrNull()
                // Блок той же высоты, но другой — развилка; от доверенного
                // валидатора пересобираем цепь.
                if (mine != null && mine.hash != b.hash && fromNode && restart(b)) {
                    // restart() has reset the ledger to empty, so the whole batch is replayed from
                    // its lowest block. The 30-second guard makes any second restart in this
                    // replay return false, so the recursion ends.
                    onBlocks(blocks, fromNode)
                    return true
                }
                continue // дубль иначе
            }
            // A height gap stops the batch, and the later blocks are not tried.
            if (b.height != ledger.height + 1) break // разрыв по высоте
            if (ledger.append(b)) {
                store.appendBlock(b)
                added = true
            } else if (b.prev != ledger.tipHash && fromNode && restart(b)) {
                // Блок не лёг на наш tip — развилка; от доверенного валидатора
                // пересобираем цепь.
                onBlocks(blocks, fromNode)
                return true
            } else break
        }
        if (added) {
            _height.value = ledger.height
            dropIncluded()
        }
        return added
    }

    /**
     * Сбрасывает цепь, если блок подписан доверенным валидатором. Не чаще раза
     * в 30 секунд, чтобы пир не зациклил пересборку.
     */
    private fun restart(b: Block): Boolean {
        if (trustedSet.isEmpty() || b.validator !in trustedSet) return false
        if (!b.signedByValidator()) return false
        val now = System.currentTimeMillis()
        // At most one restart per 30 seconds, even for blocks signed by a trusted validator.
        if (now - lastRestart < 30_000L) return false
        lastRestart = now
        ledger = Ledger(trustedSet)
        store.reset()
        // Only mempool is dropped. Own operations stay, so they can be included again after the
        // chain is rebuilt.
        mempool.clear()
        _height.value = -1
        return true
    }

    /**
     * Убирает из своего ожидания операции по [predicate], а оставшимся заново
     * раздаёт нонсы по порядку; операцию с изменившимся нонсом переподписывает
     * [resign].
     */
    @Synchronized
    fun dropOwn(predicate: (Tx) -> Boolean, resign: (Tx, Long) -> Tx) {
        val list = own.values.filter(predicate)
        if (list.isEmpty()) return
        list.forEach { own.remove(it.id) }
        val keep = own.values.sortedWith(compareBy({ it.from }, { it.nonce }))
        own.clear()
        val next = HashMap<String, Long>()
        for (t in keep) {
            // Renumbering example: if the ledger nonce is 4 and the remaining own nonces are 5 and
            // 7, they become 5 and 6, and only the second is re-signed.
            val n = (next[t.from] ?: ledger.nonce(t.from)) + 1
            next[t.from] = n
            val fixed = if (t.nonce == n) t else resign(t, n)
            // Keyed by the id of the possibly re-signed operation, since re-signing can yield a
            // different id.
            own[fixed.id] = fixed
        }
        store.savePending(own.values.toList())
    }

    /** Ники счёта, см. [Ledger.nicksOf]. */
    fun nicksOf(peerId: String) = ledger.nicksOf(peerId)

    /** Запись о переносе счёта, см. [Ledger.movedTo]. */
    fun movedTo(peerId: String) = ledger.movedTo(peerId)

    override fun onTx(tx: Tx): Boolean {
        // An id already waiting is rejected, whether it came from the pool or from our own
        // operations.
        if (mempool.containsKey(tx.id) || own.containsKey(tx.id)) return false
        // The check runs before insertion, so the pool can reach 5001 entries.
        if (mempool.size > 5000) return false // от спама
        if (ledger.height >= 0) {
            if (ledger.checkTx(tx) != null) return false
        } else {
            // До первого блока проверить операцию по цепи нельзя — проверяем
            // только подпись.
            if (!tx.verifySignature()) return false
        }
        mempool[tx.id] = tx
        return true
    }

    override fun lookup(nick: String): NameRecord? = ledger.lookup(nick)

    /** Высота цепи; -1 — цепь пуста. */
    val height: Long get() = ledger.height

    /**
     * Own operations are not capped; only the foreign pool is limited to 200.
     */
    override fun pendingTxs(): List<Tx> =
        // Свои ожидающие ходы первыми.
        own.values.toList() + mempool.values.take(200)

    /** Убрать из пулов то, что уже включено: тронутое в последних блоках или
     *  обогнанное нонсом счёта. Изменённое своё ожидание сохраняется. */
    private fun dropIncluded() {
        // Checks only the last 51 blocks. At height 120 that is blocks 70..120. Older inclusions
        // are caught by the nonce test below.
        val touched = ledger.blocksFrom(maxOf(0L, ledger.height - 50), 51)
            .flatMap { it.txs }.mapTo(HashSet()) { it.id }
        mempool.keys.removeIf { it in touched }
        val before = own.size
        own.entries.removeIf { (id, t) ->
            id in touched || t.nonce <= ledger.nonce(t.from)
        }
        // Writes to disk only when something was removed.
        if (own.size != before) store.savePending(own.values.toList())
        // The foreign pool is not persisted, so it is only pruned in memory.
        mempool.entries.removeIf { (_, t) ->
            t.nonce <= ledger.nonce(t.from)
        }
    }
}
