/*
 * A lazily refilled token bucket: each take first adds tokens for the time elapsed since the
 * previous call, capped at capacity, and await retries take every 10 ms.
 */
package com.velrotix.klich.net.security

import kotlinx.coroutines.delay

/** Rate limit: starts full with [capacity] tokens and refills [refillPerSec] tokens per second. */
class TokenBucket(private val capacity: Double, private val refillPerSec: Double) {
    private var tokens = capacity
    private var at = System.nanoTime()

    /** Takes [n] tokens; false (and nothing taken) when fewer are left. */
    @Synchronized fun take(n: Double = 1.0): Boolean {
        val t = System.nanoTime()
        // At 2 tokens per second, a call 0.5 s after the last one adds 1 token.
        tokens = minOf(capacity, tokens + (t - at) / 1e9 * refillPerSec)
        at = t
        if (tokens < n) return false
        tokens -= n
        return true
    }

    /** Takes [n] tokens, waiting for the refill when fewer are left; false when [n] is over the capacity. */
    suspend fun await(n: Double = 1.0): Boolean {
        // Tokens never exceed capacity, so without this check a larger request would retry
        // forever.
        if (n > capacity) return false
        while (!take(n)) delay(10)
        return true
    }
}
