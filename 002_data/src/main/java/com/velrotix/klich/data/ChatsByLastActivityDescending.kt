package com.velrotix.klich.data

import com.velrotix.klich.data.model.ChatSummary

/** Sort key for "most recently active first" in the chat list. */
internal class ChatsByLastActivityDescending : Comparator<ChatSummary> {
    /**
     * Arguments are swapped (b before a) for newest-first order. A chat with no last message sorts
     * by its contact's addedAt.
     */
    override fun compare(a: ChatSummary, b: ChatSummary): Int =
        compareValues(b.last?.ts ?: b.contact.addedAt, a.last?.ts ?: a.contact.addedAt)
}
