package com.velrotix.klich.net.mesh

import com.velrotix.klich.net.proto.Frame
import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until completed, and rethrows if the waiter completes exceptionally.
 */
internal suspend fun awaitGifFetch(waiter: CompletableDeferred<Frame>) = waiter.await()
