package com.velrotix.klich.net.mesh

/** События, которыми движок сообщает UI / фасаду. */
sealed class MeshEvent {
    data class LinkUp(val peer: PeerInfo) : MeshEvent()
    /**
     * Carries only the peer id, unlike LinkUp's full PeerInfo.
     */
    data class LinkDown(val peerId: String) : MeshEvent()
    /** Новые адреса узлов. */
    data class NodesLearned(val addrs: List<String>) : MeshEvent()
}
