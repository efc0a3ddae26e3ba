/*
 * Runs the node's writer for one peer, suspending until that call returns.
 */
package com.velrotix.klich.net.mesh

internal suspend fun MeshNode.runWriter(peer: Peer) = writer(peer)
