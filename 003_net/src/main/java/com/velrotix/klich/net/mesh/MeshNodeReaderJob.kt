/*
 * Runs the node's reader for one peer, suspending until that call returns.
 */
package com.velrotix.klich.net.mesh

internal suspend fun MeshNode.runReader(peer: Peer) = reader(peer)
