package com.velrotix.klich.data

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.ledger.TransferBody
import com.velrotix.klich.common.ledger.Tx
import com.velrotix.klich.common.model.ContactCard
import com.velrotix.klich.common.model.MediaRef
import com.velrotix.klich.common.model.Payload
import com.velrotix.klich.common.model.ReplyRef
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.seal.Sealer
import com.velrotix.klich.common.now
import com.velrotix.klich.common.toHex
import com.velrotix.klich.common.unb64
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.local.MessageStore
import com.velrotix.klich.data.model.ChatMessage
import com.velrotix.klich.data.model.Contact
import com.velrotix.klich.data.model.GifAnswer
import com.velrotix.klich.data.model.MessageStatus
import com.velrotix.klich.net.mesh.MeshNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Session {
    private val account: WalletAccount
    val contacts: ContactStore
    private val messages: MessageStore
    val mesh: MeshNode

    /** Media chunk bytes keyed by chunk id. */
    private val mediaCache = object : LinkedHashMap<String, ByteArray>() {}

    private companion object

    /** Send tokens to a contact: the transfer tx is added to the ledger, submitted to
     *  the mesh and announced to the peer with a "tokens" message carrying the tx id. */
    suspend fun sendTokens(peerId: String, amount: Long) = withContext(Dispatchers.Default) {
        // An unknown contact returns quietly, before the amount is checked.
        val c = contacts.get(peerId) ?: return@withContext
        if (amount <= 0) throw IllegalArgumentException(tr("Сумма должна быть больше нуля"))
        if (ledger.balance(account.peerId) < amount)
            throw IllegalArgumentException(tr("Недостаточно токенов"))

        val tx = Tx.create(
            account, "transfer", ledger.nextNonce(account.peerId),
            wireJson.encodeToString(
                TransferBody.serializer(),
                TransferBody(peerId, amount),
            ),
        )
        // The transfer goes into the own ledger before the mesh sees it, and the chat message
        // carries its tx id.
        ledger.addOwn(tx)
        mesh.submitTx(tx)
        send(c, "tokens", tx.id, amount = amount)
    }

    /** Mark a contact's incoming RECEIVED as SEEN and acknowledge the senders. */
    suspend fun markRead(peerId: String) {
        val seen = messages.all(peerId).filter { !it.mine && it.status == MessageStatus.RECEIVED }
        if (seen.isEmpty()) return
        messages.setStatus(peerId, seen.map { it.id }, MessageStatus.SEEN)
        // All found messages are marked SEEN locally, but only the last 200 ids go to other
        // devices and to the peer.
        syncOut(SyncPacket(deviceId = deviceId, op = "read", peerId = peerId, refs = seen.map { it.id }.takeLast(200)))
        // Local status and device sync happen even for an unknown contact; only the receipt to the
        // peer needs the contact.
        val c = contacts.get(peerId) ?: return
        withContext(Dispatchers.Default) {
            send(c, "read", refs = seen.map { it.id }.takeLast(200))
        }
    }

    /** GIF search through the mesh node: NoNode when no node answers, NotConfigured
     *  when the node has no GIF search available. */
    suspend fun gifSearch(q: String): GifAnswer {
        val f = mesh.gifSearch(q) ?: return GifAnswer.NoNode
        return if (!f.available) GifAnswer.NotConfigured else GifAnswer.Items(f.items)
    }

    /** Full GIF fetched through the mesh node. */
    suspend fun gifBytes(url: String): ByteArray? = mesh.gifFetch(url)

    /** Cached bytes for the media's first chunk, or null. */
    fun cachedMedia(ref: MediaRef): ByteArray? {
        val cid = ref.chunks.firstOrNull() ?: return null
        return synchronized(mediaCache) { mediaCache[cid] }
    }

    /** Load the media bytes on the IO dispatcher; null when they can't be fetched. */
    suspend fun loadMedia(ref: MediaRef, onProgress: (Float) -> Unit = {}): ByteArray? =
        withContext(Dispatchers.IO) {
            try {
                val senderId = ref.senderId
                val peer = senderId?.let { contacts.get(it) }

                // LAN path first.
                lan.fetchMedia(ref, peer, this@Session, onProgress)?.let { return@withContext it }

                // A bundle is fetched through a tunnel to the sender.
                if (ref.bundle != null) {
                    // A bundle needs the sender as a known contact.
                    if (peer == null) return@withContext null
                    return@withContext MediaTunnel(peer, ref, this@Session, onProgress).getAll(ref)
                }

                // Otherwise the chunks come from the cache or the mesh and are unwrapped with the media key.
                val k = unb64(ref.key ?: return@withContext null)
                getMediaBytes(ref, { cid, t ->
                    synchronized(mediaCache) {
                        mediaCache[cid] ?: mesh.getChunk(t, cid)
                            ?.also { mediaCache[cid] = it }
                    }
                }, k) { done, total -> onProgress(done.toFloat() / total) }
            } catch (e: Exception) {
                // Any failure gives null, the same as unfetchable media.
                null
            }
        }

    // Send ////////////////////////////////////////////////////////////////////////////////////

    private fun send(
        c: Contact, type: String, text: String? = null, media: MediaRef? = null,
        card: ContactCard? = null, refs: List<String> = emptyList(), amount: Long? = null,
        record: Boolean = type == "text" || type == "media" || type == "tokens" || type == "sticker",
        fwd: String? = null, reply: ReplyRef? = null,
    ) {
        // A 12-byte random id gives a 24-character hex message id, used as both the local message
        // id and the payload txId. Only text, media, tokens and sticker messages are recorded by
        // default; others such as "read" are sent but not stored.
        val msgId = Crypto.randomBytes(12).toHex()
        // Messages to the account's own peer id are never sealed or put on the mesh; they are
        // stored as DELIVERED and synced to other devices.
        if (c.peerId == account.peerId) {
            if (!record) return
            val m = ChatMessage(msgId, c.peerId, account.peerId, true, now(), type, text, media, amount, MessageStatus.DELIVERED, forward = fwd, reply = reply)
            messages.upsert(m)
            syncOut(SyncPacket(deviceId = deviceId, op = "msg", messages = listOf(m.toSync())))
            return
        }
        val payload = Payload(type = type, senderId = account.peerId, txId = msgId, ts = now(), text = text, media = media, card = card, refs = refs, amount = amount, fwd = fwd, reply = reply)
        val sealed = Sealer.seal(account, c.peerId, unb64(c.encPub), payload)
        val env = sealed.envelope
        if (record) {
            // The envelope id, ack hash and first 240 characters of the ciphertext are kept with
            // the SENT message.
            val m = ChatMessage(msgId, c.peerId, account.peerId, true, payload.ts, type, text, media, amount, MessageStatus.SENT, env.id, env.ackHash, env.ct.take(240), forward = fwd, reply = reply)
            messages.upsert(m)
            syncOut(SyncPacket(deviceId = deviceId, op = "msg", messages = listOf(m.toSync()), contacts = listOf(c.toSync())))
        }
        // The envelope is submitted whether or not the message was recorded.
        mesh.submitEnvelope(env)
    }

}
