/*
 * Network status snapshot where every field has a default, so NetState() alone builds a starting
 * state.
 */
package com.velrotix.klich.data.model

data class NetState(
    val mode: NetMode = NetMode.NORMAL,
    val nodes: Int = 0,
    val neighbors: Int = 0,
    val listenPort: Int = 0,
    val ledgerHeight: Long = -1,
    /** null — пинг неизвестен. */
    val pingMs: Long? = null,
)
