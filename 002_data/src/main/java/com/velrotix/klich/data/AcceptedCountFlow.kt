/*
 * Collecting this flow collects the source once and sends every list through
 * AcceptedCountCollector into the caller's collector; nothing is kept between collections.
 */
package com.velrotix.klich.data

import com.velrotix.klich.data.model.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Поток количества принятых связей из потока контактов. */
class AcceptedCountFlow(private val source: Flow<List<Contact>>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(AcceptedCountCollector(collector))
    }
}
