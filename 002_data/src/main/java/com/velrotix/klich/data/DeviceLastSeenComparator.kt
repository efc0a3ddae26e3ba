package com.velrotix.klich.data

import com.velrotix.klich.data.model.DeviceInfo

/** Most recently seen first. */
internal val LastSeenComparator
    get() = Comparator<DeviceInfo> { a, b -> compareValues(b.lastSeen, a.lastSeen) }
