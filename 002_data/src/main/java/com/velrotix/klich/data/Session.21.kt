package com.velrotix.klich.data

import android.app.Application
import com.velrotix.klich.common.ledger.Tx
import com.velrotix.klich.common.model.Envelope
import com.velrotix.klich.common.model.Payload
import com.velrotix.klich.common.model.SyncContact
import com.velrotix.klich.common.model.SyncMsg
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.common.now
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.local.GroupEntry
import com.velrotix.klich.data.local.GroupStore
import com.velrotix.klich.data.local.MessageStore
import com.velrotix.klich.data.model.ChatMessage
import com.velrotix.klich.data.model.Contact
import com.velrotix.klich.data.model.DeviceInfo
import com.velrotix.klich.data.model.MessageStatus
import com.velrotix.klich.data.model.Settings
import com.velrotix.klich.data.store.FileEnvelopeStore
import com.velrotix.klich.net.proto.ImportPlatform
import com.velrotix.klich.net.proto.ImportSource
import kotlinx.coroutines.flow.StateFlow

class Session(app: Application) {
    val contacts = ContactStore(app)
    val messages = MessageStore(app)
    val groups = GroupStore(app)
    private val envelopes = FileEnvelopeStore(app)

    val settings: StateFlow<Settings> = contacts.settings

    // Last time a history answer was sent to each own device.
    private val answered = HashMap<String, Long>()

    fun revokeDevice(id: String) {
        contacts.modify { s -> s.copy(devices = s.devices.filter { it.id != id }) }
    }

    private fun onSync(pk: SyncPacket, p: Payload) {
        val chats = pk.msgs.map { it.chat }.distinct()
        // Marks only others' messages that are still RECEIVED, so messages already at a later
        // status stay unchanged.
        if (pk.kind == "read") {
            chats.forEach { chat ->
                messages.markWhere(chat, MessageStatus.READ) { !it.mine && it.status == MessageStatus.RECEIVED }
            }
        }
        if (pk.kind == "seen") {
            chats.forEach { chat ->
                messages.markWhere(chat, MessageStatus.SEEN) { it.mine }
            }
        }

        // Answer a device at most once per ten minutes.
        var answer = false
        answered.compute(pk.device) { _, prev ->
            val t = now()
            // The window runs from the last answer, not the last request, because the stored time
            // is kept until it expires. For example, requests at minute 0, 5 and 11 get answers
            // only at 0 and 11.
            if (prev != null && t - prev <= 600_000L) {
                prev
            } else {
                // The lambda runs before compute returns, so this flag is set before sendHistory
                // is decided.
                answer = true
                t
            }
        }

        // Keep the device list: newest first, at most 20 entries.
        contacts.modify { s ->
            val d = DeviceInfo(pk.device, pk.text?.take(24) ?: "", minOf(p.ts, now()))
            // Dropping the same id first means a device is listed once, with its newest entry.
            s.copy(devices = (s.devices.filter { it.id != d.id } + d).sortedByDescending { it.seen }.take(20))
        }

        val prof = pk.profile
        if (prof != null) {
            contacts.modify { it.copy(profile = prof) }
        }

        val pair = pk.pair
        if (pair != null) {
            contacts.modify { s ->
                if (s.merges.contains(pair)) s
                else s.copy(merges = (s.merges + pair).takeLast(300))
            }
        }

        if (answer) sendHistory()
    }

    private fun sendHistory() {
        val all: List<SyncContact> = contacts.contacts.value.map { it.toSync() }
        val batch = ArrayList<SyncMsg>()
        var first = true
        var size = 0

        // Sends the collected batch; the first packet also carries the contacts, even when empty.
        fun flush() {
            // The first call always sends, so the contact list goes out even when there are no
            // messages.
            if (batch.isEmpty() && !first) return
            val packet = SyncPacket(deviceId, "history", batch.toList(), if (first) all else emptyList())
            // 172_800_000 ms is 48 hours.
            syncOut(packet, 172_800_000L)
            first = false
            batch.clear()
            size = 0
        }

        for (c in contacts.contacts.value) {
            for (m in messages.get(c.id)) {
                batch += toSync(m)
                size++
            }
            // Each contact's messages go in their own packet. Contacts without messages send
            // nothing after the first packet.
            flush()
        }
        flush()
    }

    private companion object

    class Handover(val envelopes: List<Envelope>, val txs: List<Tx>)

    class PackFile(val name: String, val mime: String, val bytes: ByteArray, val w: Int = 0, val h: Int = 0)

    class Snapshot(
        val contacts: List<Contact>,
        val messages: Map<String, List<ChatMessage>>,
        val groups: List<GroupEntry>,
        private val settings: Settings,
        val oldPeerId: String,
    )

    class SourceSearch(val items: List<ImportSource>, val platforms: List<ImportPlatform>) {
        override fun toString(): String = "SourceSearch(items=$items, platforms=$platforms)"

        /**
         * Matches equals by combining the same two fields.
         */
        override fun hashCode(): Int {
            var result = items.hashCode()
            result = result * 31 + platforms.hashCode()
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SourceSearch) return false
            if (items != other.items) return false
            if (platforms != other.platforms) return false
            return true
        }
    }
}
