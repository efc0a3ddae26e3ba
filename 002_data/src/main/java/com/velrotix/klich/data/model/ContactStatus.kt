/*
 * Defines four fixed states a contact can be in, as an enum.
 */
package com.velrotix.klich.data.model

enum class ContactStatus {
    PENDING_OUT,
    PENDING_IN,
    ACCEPTED,
    BLOCKED,
}
