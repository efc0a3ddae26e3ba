/*
 * Keeps the contact list as an immutable list behind a StateFlow, loaded once from the encrypted
 * file at construction. Each mutation builds a new list, publishes it, then writes the whole list
 * back as JSON.
 */
package com.velrotix.klich.data.local

import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.data.model.Contact
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer

/**
 * Encrypted contact book. A StateFlow mirror so UI collects reactively and
 * every mutation persists through [EncryptedFile].
 */
class ContactStore(private val file: EncryptedFile) {
    private val serializer = ListSerializer(Contact.serializer())

    /**
     * A missing, unreadable or undecodable file yields an empty list instead of an exception.
     */
    private val _state = MutableStateFlow(
        file.read()?.let { runCatching { wireJson.decodeFromString(serializer, it.decodeToString()) }.getOrNull() } ?: emptyList(),
    )
    val state: StateFlow<List<Contact>> = _state

    operator fun get(peerId: String): Contact? = _state.value.firstOrNull { it.peerId == peerId }

    @Synchronized
    fun upsert(c: Contact) {
        // Dropping any entry with the same peerId before appending keeps ids unique, and moves an
        // updated contact to the end.
        _state.value = _state.value.filterNot { it.peerId == c.peerId } + c
        save()
    }

    @Synchronized
    fun remove(peerId: String) {
        _state.value = _state.value.filterNot { it.peerId == peerId }
        save()
    }

    private fun save() {
        file.write(wireJson.encodeToString(serializer, _state.value).encodeToByteArray())
    }
}
