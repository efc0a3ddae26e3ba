/*
 * Holds a device's id, platform and last-seen value, serializable via kotlinx.serialization.
 */
package com.velrotix.klich.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val id: String,
    val platform: String,
    val lastSeen: Long,
)
