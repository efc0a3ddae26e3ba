package com.velrotix.klich.data

import com.velrotix.klich.net.mesh.PeerInfo

/** Lowest measured RTT first. */
internal val RttComparator
    get() = Comparator<PeerInfo> { a, b -> compareValues(a.rttMs, b.rttMs) }
