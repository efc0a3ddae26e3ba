/*
 * Seven delivery states that a message can hold, from SENDING to FAILED.
 */
package com.velrotix.klich.data.model

enum class MessageStatus {
    SENDING,
    SENT,
    DELIVERED,
    READ,
    RECEIVED,
    SEEN,
    FAILED,
}
