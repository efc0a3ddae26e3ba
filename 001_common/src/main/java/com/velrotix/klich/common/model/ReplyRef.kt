package com.velrotix.klich.common.model

import kotlinx.serialization.Serializable

/** Краткое превью сообщения, на которое дают ответ. */
@Serializable
data class ReplyRef(
    val id: String,
    val from: String,
    val text: String,
)
