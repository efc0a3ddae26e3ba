/*
 * Supplies the beacon announce interval: 4 seconds in foreground, otherwise 20.
 */
package com.velrotix.klich.net

object Power {
    @Volatile private var foreground = true
    val beaconMs: Long get() = if (foreground) 4_000L else 20_000L
}
