package com.velrotix.klich.common.model

import kotlinx.serialization.Serializable

/** Элемент списка гифок. */
@Serializable
data class GifItem(
    val id: String,
    private val title: String = "",
    val preview: String,
    val url: String,
    val w: Int = 0,
    val h: Int = 0,
)
