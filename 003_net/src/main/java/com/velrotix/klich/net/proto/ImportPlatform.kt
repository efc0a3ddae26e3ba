package com.velrotix.klich.net.proto

import kotlinx.serialization.Serializable

/** An import platform with its display title and availability flag. */
@Serializable
data class ImportPlatform(val id: String, val title: String, val available: Boolean)
