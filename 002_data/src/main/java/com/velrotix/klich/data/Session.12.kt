package com.velrotix.klich.data

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.ledger.MoveBody
import com.velrotix.klich.common.ledger.Tx
import com.velrotix.klich.common.model.ContactCard
import com.velrotix.klich.common.model.Envelope
import com.velrotix.klich.common.model.KeyChange
import com.velrotix.klich.common.model.Payload
import com.velrotix.klich.common.model.Post
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.now
import com.velrotix.klich.common.seal.Sealer
import com.velrotix.klich.common.toHex
import com.velrotix.klich.common.unb64
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.local.GroupStore
import com.velrotix.klich.data.local.MessageStore
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.ContactStatus
import com.velrotix.klich.data.model.FeedPage
import com.velrotix.klich.data.repository.LedgerRepository
import com.velrotix.klich.net.mesh.MeshNode
import com.velrotix.klich.net.proto.Frame

class Session(
    private val account: WalletAccount,
    private val settingsStore: SettingsStore,
    private val contacts: ContactStore,
    private val messages: MessageStore,
    private val groups: GroupStore,
    private val ledger: LedgerRepository,
    private val mesh: MeshNode,
) {
    /** Лента канала: [before] задаёт листание. null, если узел не ответил постами. */
    suspend fun channel(pageId: String, before: Long = Long.MAX_VALUE): FeedPage? {
        // Any reply that is not a Posts frame gives null rather than an empty page.
        val reply = mesh.nodeRequest { channelReq(pageId, before, it) } as? Frame.Posts ?: return null
        // Unsigned or foreign posts are dropped, and meta is kept only if the page itself signed
        // it.
        return FeedPage(
            reply.posts.filter { it.verify() && it.pageId == pageId },
            reply.comments,
            reply.meta?.takeIf { it.verify() && it.author == pageId },
            reply.likes,
            reply.liked.toSet(),
            reply.pages.filter { it.verify() }.associateBy { it.id },
        )
    }

    /** Комментарии поста. null, если узел не ответил постами; «комментариев нет» — пустой список. */
    suspend fun comments(postId: String): List<Post>? {
        // Verified replies to other posts are dropped as well.
        val reply = mesh.nodeRequest { commentsReq(postId, it) } as? Frame.Posts ?: return null
        return reply.posts.filter { it.verify() && it.replyTo == postId }
    }

    /** Слепок контактов, чатов, групп и настроек. */
    internal fun snapshot() = Snapshot(
        contacts.state.value,
        messages.chatIds().associateWith { messages.all(it) },
        groups.state.value,
        settingsStore.value,
        account.peerId,
    )

    /** Письма KeyChange каждому принятому контакту и участнику групп, отзыв остальных своих
     *  устройств и транзакции переноса ников на [newCard]. */
    internal fun prepareHandover(newCard: ContactCard, newSigPub: String, newEncPub: String): Handover {
        val kc = KeyChange.create(account, newCard)
        // The one signed KeyChange text is shared by every recipient's payload.
        val text = wireJson.encodeToString(KeyChange.serializer(), kc)
        // Accepted contacts come first, so on a duplicate peerId their encPub wins over a group
        // member's. The own peerId is dropped from both sources.
        val people = (contacts.state.value
            .filter { it.status == ContactStatus.ACCEPTED && it.peerId != account.peerId }
            .map { it.peerId to it.encPub } +
            groups.state.value.flatMap { e -> e.state.members.map { it.peerId to it.encPub } })
            .filter { it.first != account.peerId }
            .distinctBy { it.first }
        // Each envelope gets a fresh 12-byte random id, which becomes 24 hex characters.
        val envs = people.map { (peer, enc) ->
            val payload = Payload("key_change", account.peerId, Crypto.randomBytes(12).toHex(), now(), text)
            Sealer.seal(account, peer, unb64(enc), payload).envelope
        } + settingsStore.value.devices
            .filter { it.id != deviceId }
            .map { d ->
                val pk = wireJson.encodeToString(
                    SyncPacket.serializer(),
                    SyncPacket(deviceId, "revoke", revoke = listOf(d.id)),
                )
                // Revokes are sealed to the account's own key, so every device except deviceId is
                // told to drop itself.
                Sealer.seal(
                    account,
                    account.peerId,
                    account.encPub,
                    Payload("sync", account.peerId, Crypto.randomBytes(12).toHex(), now(), pk),
                ).envelope
            }
        // Each move gets its own nonce, counting up from the ledger's next one in the order
        // nicks() returns them. For example, with next nonce 7 and three nicks, the transactions
        // use 7, 8 and 9.
        var nonce = ledger.nextNonce(account.peerId)
        val txs = nicks().map { nick ->
            Tx.create(
                account,
                "move",
                nonce++,
                wireJson.encodeToString(
                    MoveBody.serializer(),
                    MoveBody(nick, newCard.peerId, newSigPub, newEncPub),
                ),
            )
        }
        return Handover(envs, txs)
    }

    class Handover(val envelopes: List<Envelope>, val txs: List<Tx>)
}
