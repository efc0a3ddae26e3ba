package com.velrotix.klich.data

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.ledger.RegisterBody
import com.velrotix.klich.common.ledger.Tx
import com.velrotix.klich.common.model.Payload
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.seal.Sealer
import com.velrotix.klich.common.b64
import com.velrotix.klich.common.now
import com.velrotix.klich.common.toHex
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.Contact
import com.velrotix.klich.data.model.ContactStatus
import com.velrotix.klich.data.model.NickStatus
import com.velrotix.klich.data.repository.LedgerRepository
import com.velrotix.klich.net.mesh.MeshNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import java.util.Random

class Session(
    internal val account: WalletAccount,
    private val contacts: ContactStore,
    private val ledger: LedgerRepository,
    private val mesh: MeshNode,
    private val scope: CoroutineScope,
    internal val settingsStore: SettingsStore,
) {

    // ── ник ─────────────────────────────────────────────────────────────────────

    private val _nickStatus = MutableStateFlow(NickStatus.LOADING)

    /**
     * Доводит регистрацию ника: чистит свои транзакции, которые уже никогда не станут валидными,
     * при захвате ника чужим аккаунтом переключается на свободный вариант и регистрирует текущий ник.
     */
    @Synchronized
    internal fun ensureRegistered() {
        // (1) мёртвые свои транзакции отбрасываются, остальные перенумеровываются
        val dead = ledger.ownNeverValid(account.peerId)
        // Taken before dropOwn, because re-created transactions get new ids. Any id not in this
        // set afterwards triggers a resubmit of all pending transactions.
        val before = ledger.ownPending().map { it.id }.toSet()
        // Nothing is dropped when dead is empty. Each re-created transaction is signed again with
        // the nonce n handed in.
        ledger.dropOwn({ dead.isNotEmpty() && it.from == account.peerId && it.nonce in dead },
                       { tx, n -> Tx.create(account, tx.kind, n, tx.body) })
        // если появились новые транзакции — разослать все ожидающие заново
        if (ledger.ownPending().any { it.id !in before }) ledger.ownPending().forEach { mesh.submitTx(it) }
        // текущий ник занят, но есть свой зарегистрированный — он становится основным
        if (takenBy(account.nick) != null && nicks().isNotEmpty()) setPrimary(nicks().first())
        // (2) ник занят, своих ников нет — переименование в свободный вариант
        if (ledger.height >= 0 && takenBy(account.nick) != null && nicks().isEmpty()) {
            // Kept before setPrimary so the old name is still known for the drop filter and for
            // nickAdoptedFrom.
            val olderNick = account.nick
            freeNickLike(olderNick)?.let { free ->
                setPrimary(free)
                // The match uses the quoted nick, so dropping "bob" leaves a body with "bob_2"
                // alone.
                ledger.dropOwn(
                    { it.from == account.peerId && it.kind == "register" && it.body.contains("\"$olderNick\"") },
                    { tx, n -> Tx.create(account, tx.kind, n, tx.body) },
                )
                // The rename stays unacknowledged until acknowledgeRename sets the flag.
                settingsStore.update { it.copy(nickAdoptedFrom = olderNick, nickRenameAcknowledged = false) }
                shareProfile()
            }
        }
        // (3) свой ник ещё не зарегистрирован и не занят — регистрация
        val own = account.nick
        // Steps (2) and (3) are both skipped while ledger.height is negative.
        if (ledger.height >= 0 && own.isNotBlank() && own !in nicks() &&
            own !in pendingNicks() && takenBy(own) == null) submitRegister(own)
        refreshNickStatus()
    }

    /** Подбирает свободный ник вида «база_N»: сначала 2..9, затем 40 случайных от 10 до 999. */
    private fun freeNickLike(nick: String): String? {
        // Trailing underscores are trimmed so "ann_" yields "ann_2", not "ann__2". The suffix adds
        // at most four characters to the 20.
        val base = nick.take(20).trimEnd('_')
        val rnd = Random()
        // nextInt(990) gives 0..989, so suffixes run 10..999. Random picks can repeat. The result
        // is null if all 48 tries are taken or fail NICK.
        val tries = (2..9).map { "${base}_$it" } + List(40) { "${base}_${10 + rnd.nextInt(990)}" }
        return tries.firstOrNull { KlichCore.NICK.matches(it) && ledger.lookup(it) == null && it !in pendingNicks() }
    }

    fun acknowledgeRename() {
        settingsStore.update { it.copy(nickRenameAcknowledged = true) }
    }

    /**
     * Перед удалением аккаунта: при наличии связи с узлом освобождает все свои ники
     * и отзывает остальные свои устройства.
     */
    fun prepareDeletion() {
        // Releases are created only while some peer is a node. Revokes below go out either way.
        if (mesh.peersFlow.value.any { it.isNode }) nicks().forEach { nick ->
            val payload = wireJson.encodeToString(RegisterBody.serializer(), RegisterBody(nick, account.encPub.b64()))
            // Each release takes the next nonce, and is recorded locally before being submitted.
            val tx = Tx.create(account, "release", ledger.nextNonce(account.peerId), payload)
            ledger.addOwn(tx)
            mesh.submitTx(tx)
        }
        // Every other device gets its own revoke packet.
        settingsStore.value.devices.filter { it.id != deviceId }.forEach { d ->
            syncOut(SyncPacket(fromDevice = deviceId, kind = "revoke", revoked = listOf(d.id)))
        }
    }

    private fun refreshNickStatus() {
        _nickStatus.value = when {
            account.nick in nicks() -> NickStatus.REGISTERED
            takenBy(account.nick) != null -> NickStatus.TAKEN
            else -> NickStatus.PENDING
        }
    }

    // ── Устройства ──────────────────────────────────────────────────────────────

    /** Идентификатор этого устройства. */
    fun getThisDeviceId(): String = deviceId

    /** Отзывает другое своё устройство: рассылает пакет «revoke» и убирает его из списка устройств. */
    fun revokeDevice(id: String) {
        // This device cannot be revoked from itself.
        require(id != deviceId) { tr("\u042d\u0442\u043e \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u2014 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u00ab\u0412\u044b\u0439\u0442\u0438\u00bb") }
        syncOut(SyncPacket(fromDevice = deviceId, kind = "revoke", revoked = listOf(id)))
        settingsStore.update { it.copy(devices = it.devices.filterNot { d -> d.id == id }) }
    }

    // ── Контакты ────────────────────────────────────────────────────────────────

    /** Создаёт чат с самим собой, если его ещё нет. */
    private fun ensureSelfChat() {
        // An existing self contact is left untouched.
        if (contacts.get(account.peerId) != null) return
        val me = account.card()
        contacts.upsert(Contact(me.peerId, me.nick, me.sigPub, me.encPub, ContactStatus.ACCEPTED, now()))
    }

    /** Отправляет sync-пакет своим устройствам, запечатав его на собственный ключ. */
    private fun syncOut(packet: SyncPacket, ttlMs: Long = 7 * 86_400_000L) {
        val body = wireJson.encodeToString(SyncPacket.serializer(), packet)
        val payload = Payload(kind = "sync", from = account.peerId, id = Crypto.randomBytes(12).toHex(), createdAt = now(), text = body)
        // An IllegalArgumentException is swallowed only once the scope is inactive. Otherwise it
        // is rethrown.
        val envelope = try {
            // The default ttl is 7 × 86,400,000 = 604,800,000 ms, seven days.
            Sealer.seal(account, account.peerId, account.encPub, payload, ttlMs).envelope
        } catch (e: IllegalArgumentException) {
            // сессия уже остановлена — синхронизация не нужна
            if (!scope.isActive) return
            throw e
        }
        mesh.submitEnvelope(envelope)
    }

    internal fun syncContacts(vararg c: Contact) {
        syncOut(SyncPacket(fromDevice = deviceId, kind = "contacts", contacts = c.map { toSync(it) }))
    }
}
