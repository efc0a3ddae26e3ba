package com.velrotix.klich.net.proto

import com.velrotix.klich.common.model.Page
import kotlinx.serialization.Serializable

/**
 * Source to import from: a platform and handle, with optional title, description, URL and page.
 * Optional fields default to empty (or null) and are omitted when serialized at their defaults.
 */
@Serializable
data class ImportSource(
    val platform: String,
    val handle: String,
    val title: String = "",
    val about: String = "",
    val url: String = "",
    val page: Page? = null,
)
