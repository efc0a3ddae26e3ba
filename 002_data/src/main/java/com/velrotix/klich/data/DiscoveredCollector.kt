package com.velrotix.klich.data

import com.velrotix.klich.common.now
import com.velrotix.klich.net.discovery.Discovered
import com.velrotix.klich.net.link.PeerAddress
import com.velrotix.klich.net.mesh.LinkKind
import kotlinx.coroutines.flow.FlowCollector

internal class DiscoveredCollector(private val session: Session) : FlowCollector<Discovered> {
    override suspend fun emit(value: Discovered) {
        // put returns null only if this peer was not in the map yet, marking a first sighting.
        val firstSighting = session.discovered.put(value.peerId, value to now()) == null
        session.refreshNearby()
        // При первом обнаружении набирает только узел с меньшим id,
        // при повторном — набираем в любом случае.
        if (!session.mesh.isLinked(value.peerId)) {
            val iWinTie = session.account.peerId < value.peerId    // кто меньше id – набирает первым
            // The lower id dials first so both sides don't dial at once; on a repeat sighting with
            // no link, either side dials.
            if (iWinTie || !firstSighting) {
                session.dialOnce(PeerAddress.lan(value.host, value.port), LinkKind.NEARBY)
            }
        }
    }
}
