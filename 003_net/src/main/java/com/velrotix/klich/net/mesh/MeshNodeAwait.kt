/*
 * Suspends until the waiter completes, returning its value or rethrowing its failure.
 */
package com.velrotix.klich.net.mesh

import kotlinx.coroutines.CompletableDeferred

internal suspend fun <T> awaitReply(waiter: CompletableDeferred<T>) = waiter.await()
