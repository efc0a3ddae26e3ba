package com.velrotix.klich.data

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.i18n.trf
import com.velrotix.klich.common.ledger.RegisterBody
import com.velrotix.klich.common.ledger.Tx
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.NickStatus
import com.velrotix.klich.data.repository.LedgerRepository
import com.velrotix.klich.net.mesh.MeshNode
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Locale

class Session(
    val account: WalletAccount,
    val settingsStore: SettingsStore,
    private val contacts: ContactStore,
    private val ledger: LedgerRepository,
    private val mesh: MeshNode,
) {
    private val _nickStatus = MutableStateFlow(NickStatus.TAKEN)

    private companion object

    /** Nick changes are only allowed while a node peer is connected. */
    private fun requireNode() {
        require(mesh.peersFlow.value.any { it.isNode() }) {
            tr("Сменить ник можно только при связи с узлом")
        }
    }

    fun setPrimaryNick(nick: String) {
        requireNode()
        require(nick in nicks()) { tr("Этот ник ещё не закреплён за вами") }
        setPrimary(nick)
        refreshNickStatus()
        shareProfile()
    }

    fun releaseNick(nick: String) {
        requireNode()
        require(nick in nicks()) { tr("Этот ник не ваш") }
        // The last held nick can't be released.
        require(nicks().size > 1) { tr("Нельзя остаться без ника — сначала закрепите другой") }
        // Blocks a second release of the same nick while one is pending.
        require(ledger.ownPending().none { it.type == "release" && nickOf(it) == nick }) {
            trf("@{0} уже освобождается", arrayOf<Any>(nick))
        }
        // Releasing the primary nick: switch to another one we still hold.
        if (account.nick == nick) setPrimary(nicks().first { it != nick })
        val body = wireJson.encodeToString(RegisterBody.serializer(), RegisterBody(nick, b64(account.encPub)))
        val tx = Tx.create(account, "release", ledger.nextNonce(account.peerId), body)
        ledger.addOwn(tx)
        mesh.submitTx(tx)
        shareProfile()
    }

    fun nicks(): List<String> = ledger.nicksOf(account.peerId)

    fun cancelPendingNick(nick: String) {
        // Matching register txs are dropped; the second lambda rebuilds a kept tx with the same
        // type and body under nonce n.
        ledger.dropOwn(
            { tx: Tx -> tx.type == "register" && nickOf(tx) == nick },
            { tx: Tx, n: Long -> Tx.create(account, tx.type, n, tx.body) },
        )
        // All pending own txs are resubmitted so the mesh sees them as they now stand in the
        // ledger.
        ledger.ownPending().forEach { mesh.submitTx(it) }
        refreshNickStatus()
    }

    fun pendingNicks(): List<String> =
        ledger.ownPending().filter { it.type == "register" }.mapNotNull { nickOf(it) }

    /** Why [raw] can't be claimed, or null if it looks free. */
    suspend fun nickProblem(raw: String): String? {
        // Normalised as in claimNick: " @Alice " becomes "alice".
        val nick = raw.trim().removePrefix("@").lowercase(Locale.ROOT)
        if (!KlichCore.NICK.matches(nick)) return tr("Ник: 3–24 символа, латиница, цифры и _")
        if (nick in nicks() || nick in pendingNicks()) return tr("Этот ник уже ваш")
        if (takenBy(nick) != null) return trf("@{0} уже занят", arrayOf<Any>(nick))
        // A failed page lookup counts as no page, so the nick is reported free.
        return if (runCatching { findPage(nick) }.getOrNull() != null) {
            trf("@{0} занят страницей", arrayOf<Any>(nick))
        } else {
            null
        }
    }

    suspend fun claimNick(raw: String) {
        requireNode()
        val nick = raw.trim().removePrefix("@").lowercase(Locale.ROOT)
        require(KlichCore.NICK.matches(nick)) { tr("Ник: 3–24 символа, латиница, цифры и _") }
        require(nick !in nicks() && nick !in pendingNicks()) { tr("Этот ник уже ваш") }
        require(takenBy(nick) == null) { trf("@{0} уже занят", arrayOf<Any>(nick)) }
        require(runCatching { findPage(nick) }.getOrNull() == null) {
            trf("@{0} занят страницей", arrayOf<Any>(nick))
        }
        // Held and pending nicks count together, so one held plus one pending register blocks a
        // third claim.
        require(nicks().size + pendingNicks().size < 2) {
            trf("Можно закрепить не больше {0} ников", arrayOf<Any>(2))
        }
        // A new claim becomes primary when the current nick is blank or the status is TAKEN, which
        // is also the starting value.
        if (_nickStatus.value == NickStatus.TAKEN || account.nick.isBlank()) setPrimary(nick)
        submitRegister(nick)
        refreshNickStatus()
    }

    /**
     * The own contact entry is updated only if it already exists.
     */
    private fun setPrimary(nick: String) {
        account.nick = nick
        settingsStore.update { it.copy(nick = nick) }
        contacts.get(account.peerId)?.let { contacts.upsert(it.copy(nick = nick)) }
    }

    /** The claimed nick if nobody else owns it on the ledger; otherwise the peer's own
     *  nick, or the claim marked with "~" as unverified. */
    private fun verifiedNick(peerId: String, claimed: String): String {
        val owner = ledger.lookup(claimed)?.peerId
        return if (owner != null && owner != peerId) {
            ledger.nickOf(peerId) ?: "~$claimed"
        } else {
            claimed
        }
    }

    /** Null while the ledger is still empty and nothing can be checked. */
    fun nickVerified(peerId: String, nick: String): Boolean? {
        if (ledger.isEmpty()) return null
        // Strips the "~" that verifiedNick adds to unverified claims.
        val clean = nick.removePrefix("~")
        return ledger.lookup(clean)?.peerId == peerId
    }

    /**
     * With an empty ledger, ownership can't be checked and this returns false.
     */
    fun myNickOwnedByOther(): Boolean = !ledger.isEmpty() && takenBy(account.nick) != null

    /** Owner of [nick] if it is someone other than us. */
    private fun takenBy(nick: String): String? =
        ledger.lookup(nick)?.peerId?.takeIf { it != account.peerId }

    /**
     * A body that fails to decode yields null, so that tx matches no nick filter.
     */
    private fun nickOf(tx: Tx): String? =
        runCatching { wireJson.decodeFromString(RegisterBody.serializer(), tx.body).nick }.getOrNull()

    private fun submitRegister(nick: String) {
        val body = wireJson.encodeToString(RegisterBody.serializer(), RegisterBody(nick, b64(account.encPub)))
        val tx = Tx.create(account, "register", ledger.nextNonce(account.peerId), body)
        ledger.addOwn(tx)
        mesh.submitTx(tx)
    }
}
