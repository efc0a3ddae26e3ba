/*
 * Handles mesh events by saving newly learned node addresses into settings, then calls
 * refreshNearby after every event, whatever its type.
 */
package com.velrotix.klich.data

import com.velrotix.klich.net.mesh.MeshEvent
import kotlinx.coroutines.flow.FlowCollector

internal class MeshEventCollector(private val session: Session) : FlowCollector<MeshEvent> {
    override suspend fun emit(value: MeshEvent) {
        if (value is MeshEvent.NodesLearned) session.settingsStore.update { s ->
            val merged = (s.learnedNodes + value.addrs).distinct()
            // Keeps at most 16 learned addresses, in first-seen order, that are not already in the
            // configured nodes.
            val fresh = merged.filter { it !in s.nodes }.take(16)
            s.copy(learnedNodes = fresh)
        }
        session.refreshNearby()
    }
}
