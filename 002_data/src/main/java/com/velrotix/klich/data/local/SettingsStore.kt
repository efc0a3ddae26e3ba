/*
 * Holds settings in a StateFlow that is seeded from a JSON file when the store is built, and falls
 * back to defaults when that file is missing or cannot be decoded.
 */
package com.velrotix.klich.data.local

import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.storage.atomicWrite
import com.velrotix.klich.data.model.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import okio.Path
import okio.buffer

class SettingsStore(private val path: Path, private val fs: FileSystem = FileSystem.SYSTEM) {
    private val _state = MutableStateFlow(load())
    val state: StateFlow<Settings> = _state
    val value: Settings get() = _state.value

    @Synchronized
    fun update(block: (Settings) -> Settings) {
        val next = block(_state.value)
        // The flow is set before the file is written, so observers see the new value even when the
        // write fails, because write errors are swallowed.
        _state.value = next
        runCatching { atomicWrite(fs, path, wireJson.encodeToString(Settings.serializer(), next)) }
    }

    private fun load(): Settings = runCatching {
        val text = fs.source(path).buffer().use { it.readUtf8() }
        wireJson.decodeFromString(Settings.serializer(), text)
    }.getOrElse { Settings() }
}
