/*
 * Closed set of three notice kinds, so a when over Notice can cover every case without else.
 */
package com.velrotix.klich.data.model

sealed class Notice {
    data class NewMessage(val chat: String, val nick: String, val preview: String) : Notice()
    data class ContactRequest(val peerId: String, val nick: String) : Notice()
    data class ContactAccepted(val peerId: String, val nick: String) : Notice()
}
