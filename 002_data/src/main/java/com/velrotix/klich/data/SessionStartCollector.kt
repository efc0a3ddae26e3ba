package com.velrotix.klich.data

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Re-syncs the friends count 5 s after each emitted value. */
internal class SessionStartCollector(private val session: Session) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The collector suspends here, so the next value waits behind this delay.
        delay(5_000L)
        session.syncFriendsCount()
    }
}
