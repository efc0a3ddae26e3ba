/*
 * On every tick, runs the four session maintenance steps in this fixed order and ignores the tick
 * value.
 */
package com.velrotix.klich.data

import kotlinx.coroutines.flow.FlowCollector

internal class TickCollector(private val session: Session) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        session.ensureRegistered()
        session.followFounder()
        session.tidyDuplicates()
        session.syncSubs()
    }
}
