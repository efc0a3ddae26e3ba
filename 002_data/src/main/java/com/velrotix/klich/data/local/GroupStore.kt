/*
 * Keeps GroupEntry records behind a StateFlow, loaded once from the encrypted file and rewritten
 * in full after each upsert or remove.
 */
package com.velrotix.klich.data.local

import com.velrotix.klich.common.model.wireJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer

/** Encrypted-at-rest store of joined group rooms, mirroring [ContactStore]. */
class GroupStore(private val file: EncryptedFile) {
    private val serializer = ListSerializer(GroupEntry.serializer())

    private val _state = MutableStateFlow(
        file.read()?.let { runCatching { wireJson.decodeFromString(serializer, it.decodeToString()) }.getOrNull() } ?: emptyList(),
    )
    val state: StateFlow<List<GroupEntry>> = _state

    fun get(id: String): GroupEntry? = _state.value.firstOrNull { it.state.id == id }

    /**
     * Synchronized so that concurrent mutations cannot interleave between reading the list,
     * publishing it and saving it.
     */
    @Synchronized
    fun upsert(e: GroupEntry) {
        // Entries match on state.id, so upserting an entry marked left replaces the stored one
        // instead of adding a second.
        _state.value = _state.value.filterNot { it.state.id == e.state.id } + e
        save()
    }

    @Synchronized
    fun remove(id: String) {
        _state.value = _state.value.filterNot { it.state.id == id }
        save()
    }

    private fun save() {
        file.write(wireJson.encodeToString(serializer, _state.value).encodeToByteArray())
    }
}
