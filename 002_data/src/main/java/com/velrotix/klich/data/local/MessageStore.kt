/*
 * Keeps messages in memory, grouped by chat and keyed by message id, and backs each chat with a
 * log file where every line is a message sealed with the store key and base64-encoded. A second
 * log holds sealed "chat:id" pairs for deleted messages. The constructor loads every chat log and
 * the deleted set, and compacts logs that have grown too large. An upsert appends one line, while
 * remove, replace and renameChat rewrite the whole chat file atomically. Each change pushes the
 * sorted list to that chat's StateFlow, if one exists, and increments the version counter.
 */
package com.velrotix.klich.data.local

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.storage.atomicWrite
import com.velrotix.klich.common.unb64
import com.velrotix.klich.data.model.ChatMessage
import com.velrotix.klich.data.model.MessageStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import okio.Path
import okio.buffer
import java.util.concurrent.ConcurrentHashMap

/**
 * Encrypted message log.
 * Layout in [dir]:
 *   <chatId with ':'→'_'>.log   one base64(seal(json)) per line
 *   deleted.ids                 one base64(seal("chatId:msgId")) per line
 * Loads every chat at startup.
 */
class MessageStore(
    private val dir: Path,
    private val key: ByteArray,
    private val fs: FileSystem = FileSystem.SYSTEM,
) {
    private val chats = ConcurrentHashMap<String, LinkedHashMap<String, ChatMessage>>()
    /**
     * This index lets findByEnvelope resolve an envelope id to its message without scanning every
     * chat.
     */
    private val byEnvelope = ConcurrentHashMap<String, Pair<String, String>>() // envId → (chat,msgId)
    /**
     * Flows are created lazily by chat(), and publish only updates a flow that already exists.
     */
    private val flows = ConcurrentHashMap<String, MutableStateFlow<List<ChatMessage>>>()
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version // bumps on any change

    private val deletedPath = dir.resolve("deleted.ids")
    private val deleted = ConcurrentHashMap.newKeySet<String>()

    init {
        fs.createDirectories(dir)
        // Each log file name is turned back into a chat id, so the file g_abc.log loads as chat
        // g:abc.
        fs.list(dir).forEach { p ->
            if (p.name.endsWith(".log")) load(chatOf(p.name.removeSuffix(".log")))
        }
        // If deleted.ids is missing or unreadable, the deleted set stays empty. A single line that
        // fails to decrypt is skipped, and the rest still load.
        runCatching {
            fs.source(deletedPath).buffer().use { src ->
                while (true) {
                    val l = src.readUtf8Line() ?: break
                    listOf(l).mapNotNullTo(deleted) {
                        runCatching { String(Crypto.open(key, unb64(it)), Charsets.UTF_8) }.getOrNull()
                    }
                }
            }
        }
    }

    /** Under the store's lock, so a message upserted while the flow is made is not missed. */
    @Synchronized
    fun chat(peerId: String): StateFlow<List<ChatMessage>> =
        flows.computeIfAbsent(peerId) { MutableStateFlow(sorted(peerId)) }

    fun all(peerId: String): List<ChatMessage> = sorted(peerId)
    fun chatIds(): Set<String> = chats.keys
    @Synchronized
    fun get(chat: String, id: String): ChatMessage? = chats[chat]?.get(id)
    fun findByEnvelope(envelopeId: String): ChatMessage? =
        byEnvelope[envelopeId]?.let { get(it.first, it.second) }

    /** Case-insensitive search by text and media filename. */
    @Synchronized
    fun search(query: String, limit: Int): List<ChatMessage> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        // Scans every message in every chat. Sticker text is excluded from text matches, but a
        // sticker's media filename can still match.
        return chats.values.asSequence().flatMap { it.values.asSequence() }
            .filter { m ->
                val inText = m.text?.contains(q, true) == true &&
                    m.type != "sticker"
                val inFile = m.media?.name?.contains(q, true) == true
                inText || inFile
            }
            .sortedByDescending { it.ts }   // newest first
            .take(limit)
            .toList()
    }

    @Synchronized
    fun upsert(m: ChatMessage) {
        // Writing the same id again replaces the value but keeps its original insertion position
        // in the map. The file still gains a line each time, and on load the last line for an id
        // wins.
        chats.computeIfAbsent(m.chat) { LinkedHashMap() }[m.id] = m
        m.envelopeId?.let { byEnvelope[it] = m.chat to m.id }
        append(m)
        publish(m.chat)
    }

    /** Set status for the given msgIds in [chat] where it differs and [onlyIf] holds. */
    fun setStatus(chat: String, ids: Collection<String>, status: MessageStatus, onlyIf: (ChatMessage) -> Boolean = { true }) {
        // Only messages whose status actually changes are upserted, so repeated acks add no log
        // lines. Each upsert takes the lock separately.
        ids.mapNotNull { get(chat, it) }.filter { it.status != status && onlyIf(it) }.forEach {
            upsert(it.copy(status = status))
        }
    }

    @Synchronized
    fun deleteChat(chat: String) {
        // The ids are recorded as deleted before the map is dropped, so isDeleted still reports
        // them afterwards. A failure to delete the file is ignored.
        chats[chat]?.keys?.forEach { remember(chat, it) }
        chats.remove(chat)
        runCatching { fs.delete(dir.resolve(fileOf(chat) + ".log")) }
        publish(chat)
    }

    /** Remove messages locally and remember their ids as deleted. */
    @Synchronized
    fun remove(chat: String, ids: Collection<String>) {
        val map = chats[chat] ?: return
        ids.forEach { id ->
            map.remove(id)?.envelopeId?.let { byEnvelope.remove(it) }
            remember(chat, id)
        }
        rewrite(chat); publish(chat)
    }

    @Synchronized
    fun replace(m: ChatMessage) {
        val map = chats[m.chat] ?: return
        // Only an id that is already present triggers a rewrite. An unknown chat returns at once.
        if (map.put(m.id, m) != null) { rewrite(m.chat); publish(m.chat) }
    }

    /** Move all messages of [old] into [new]; messages already present in [new] are kept. */
    @Synchronized
    fun renameChat(old: String, new: String) {
        if (old == new) return
        val source = chats.remove(old) ?: return
        // Messages already in the target chat take precedence. A moved copy gets chat set to new,
        // and its from is set to new as well when it equalled old.
        val target = chats[new] ?: LinkedHashMap()
        source.values.forEach { m ->
            if (!target.containsKey(m.id)) {
                target[m.id] = m.copy(chat = new, from = if (m.from == old) new else m.from)
                // Acks for moved messages must find them in [new].
                m.envelopeId?.let { byEnvelope[it] = new to m.id }
            }
        }
        // The map is rebuilt in timestamp order, so the rewritten file and later iteration follow
        // ts.
        chats[new] = LinkedHashMap(target.values.sortedBy { it.ts }.associateBy { it.id })
        runCatching { fs.delete(dir.resolve(fileOf(old) + ".log")) }
        rewrite(new)
        publish(old)
        publish(new)
    }

    fun isDeleted(chat: String, id: String) = deleted.contains("$chat:$id")

    private fun remember(chat: String, id: String) {
        // When add returns false the pair is already recorded, so no duplicate line is written.
        if (!deleted.add("$chat:$id")) return
        val line = b64(Crypto.seal(key, "$chat:$id".toByteArray()))
        fs.appendingSink(deletedPath).buffer().use { it.writeUtf8(line).writeUtf8("\n") }
    }

    private fun fileOf(chat: String) = chat.replace(':', '_')
    /**
     * Reverses fileOf only for the "g_" prefix: g_abc becomes g:abc, and any other name is used
     * unchanged.
     */
    private fun chatOf(file: String) = if (file.startsWith("g_")) "g:" + file.removePrefix("g_") else file

    private fun rewrite(chat: String) {
        val map = chats[chat] ?: return
        var text = ""
        // Every live message is re-sealed, and atomicWrite replaces the file with this text.
        for (m in map.values) text += b64(Crypto.seal(key, wireJson.encodeToString(ChatMessage.serializer(), m).toByteArray())) + "\n"
        atomicWrite(fs, dir.resolve(fileOf(chat) + ".log"), text)
    }

    @Synchronized
    private fun sorted(chat: String): List<ChatMessage> =
        chats[chat]?.values?.sortedBy { it.ts } ?: emptyList()

    private fun publish(chat: String) {
        flows[chat]?.value = sorted(chat)
        // The version goes up even when the chat has no flow, so observers of version see every
        // change.
        _version.value = _version.value + 1
    }

    private fun append(m: ChatMessage) {
        val line = b64(Crypto.seal(key, wireJson.encodeToString(ChatMessage.serializer(), m).toByteArray()))
        fs.appendingSink(dir.resolve(fileOf(m.chat) + ".log")).buffer().use {
            it.writeUtf8(line).writeUtf8("\n")
        }
    }

    private fun load(chat: String) {
        val path = dir.resolve(fileOf(chat) + ".log")
        val map = LinkedHashMap<String, ChatMessage>()
        var lines = 0
        // A missing or unreadable file leaves the map empty, and the chat is still registered
        // below.
        runCatching {
            fs.source(path).buffer().use { src ->
                while (true) {
                    val l = src.readUtf8Line() ?: break
                    lines++
                    runCatching {
                        val m = wireJson.decodeFromString(
                            ChatMessage.serializer(),
                            String(Crypto.open(key, unb64(l)), Charsets.UTF_8),
                        )
                        map[m.id] = m
                    }
                }
            }
        }
        chats[chat] = map
        map.values.forEach { m -> m.envelopeId?.let { byEnvelope[it] = chat to m.id } }
        // Compact once the log holds far more lines than live messages.
        if (lines > map.size * 2 + 50) {
            var text = ""
            for (m in map.values) text += b64(Crypto.seal(key, wireJson.encodeToString(ChatMessage.serializer(), m).toByteArray())) + "\n"
            atomicWrite(fs, path, text)
        }
    }
}
