/*
 * Describes a found peer: where to reach it, its id, nick and source.
 */
package com.velrotix.klich.net.discovery

data class Discovered(val host: String, val port: Int, val peerId: String, val nick: String, private val via: String)
