package com.velrotix.klich.stickers

import com.velrotix.klich.common.model.MediaRef
import kotlinx.serialization.Serializable

/** Один элемент набора: id, медиа и emoji. */
@Serializable
data class PackItem(
    val id: String,
    val media: MediaRef,
    /** emoji элемента; может быть пустым. */
    val emoji: String = "",
)
