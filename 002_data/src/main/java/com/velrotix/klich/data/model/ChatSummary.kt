package com.velrotix.klich.data.model

/** Сводка диалога для списка чатов. */
data class ChatSummary(
    val contact: Contact,
    val last: ChatMessage?,
    val unread: Int,
)
