/*
 * Turns each contact list into its ACCEPTED count and passes that number on to the wrapped
 * collector.
 */
package com.velrotix.klich.data

import com.velrotix.klich.data.model.Contact
import com.velrotix.klich.data.model.ContactStatus
import kotlinx.coroutines.flow.FlowCollector

class AcceptedCountCollector(private val downstream: FlowCollector<Int>) :
    FlowCollector<List<Contact>> {
    override suspend fun emit(value: List<Contact>) {
        // An empty list gives 0, and that 0 is still emitted.
        val count = value.count { it.status == ContactStatus.ACCEPTED }
        downstream.emit(count)
    }
}
