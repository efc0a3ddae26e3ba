/*
 * Counts hits per key and throws TooFastException once burst hits already fall within windowMs.
 */
package com.velrotix.klich.data

import java.util.concurrent.ConcurrentHashMap

/** Простой скользящий лимит «N действий за windowMs» (в памяти). */
class RateLimit(
    private val burst: Int,
    private val windowMs: Long,
) {
    private val hits = ConcurrentHashMap<String, ArrayDeque<Long>>()

    fun check(key: String, now: Long = System.currentTimeMillis()) {
        val q = hits.getOrPut(key) { ArrayDeque() }
        synchronized(q) {
            // A hit exactly windowMs old is not dropped, so it still counts.
            while (q.isNotEmpty() && now - q.first() > windowMs) q.removeFirst()
            if (q.size >= burst) {
                // Retry delay is what remains of the oldest hit's window, never less than 1000 ms.
                throw TooFastException((windowMs - (now - q.first())).coerceAtLeast(1000L))
            }
            q.addLast(now)
        }
    }
}
