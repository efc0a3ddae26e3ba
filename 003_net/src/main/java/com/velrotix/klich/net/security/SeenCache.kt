/*
 * Remembers recent keys in an insertion-ordered map so a caller can tell a first sighting from a
 * repeat; adding an already-seen key again does not refresh its age.
 */
package com.velrotix.klich.net.security

/** Bounded set of recently seen keys; the oldest key is dropped past [capacity]. Thread-safe. */
class SeenCache(private val capacity: Int) {
    private val seen = object : LinkedHashMap<String, Unit>() {
        // Checked after every insert, so with capacity 2, adding a third key evicts the first one
        // added.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Unit>?) = size > capacity
    }

    /** True when [key] is new, false when it was already seen. */
    @Synchronized fun add(key: String): Boolean = seen.put(key, Unit) == null
}
