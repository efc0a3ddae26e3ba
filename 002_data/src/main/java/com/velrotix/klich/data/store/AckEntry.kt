/*
 * Serializable record of a secret string plus two Long timestamps, one marking expiry.
 */
package com.velrotix.klich.data.store

import kotlinx.serialization.Serializable

@Serializable
internal data class AckEntry(val secret: String, val expiresAt: Long, val at: Long)
