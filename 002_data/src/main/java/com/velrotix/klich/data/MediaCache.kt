/*
 * Access-ordered map, so the eldest entry is the least recently read or written.
 */
package com.velrotix.klich.data

/**
 * Decrypted-media cache: size-capped (64 MB) and LRU-evicted.
 */
internal class MediaCache : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {
    var bytes = 0L
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>): Boolean {
        // Runs after each put, evicting at most one entry per insertion.
        if (bytes > 67_108_864L) { bytes -= eldest.value.size; return true }
        return false
    }
}
