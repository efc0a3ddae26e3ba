/*
 * Serializable picked-source record; title defaults to empty, so encoded data may omit it.
 */
package com.velrotix.klich.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PickedSource(
    val platform: String,
    val handle: String,
    val pageId: String,
    val title: String = "",
)
