package com.velrotix.klich.common.ledger

import kotlinx.serialization.Serializable

/**
 * Also decoded by ReleaseHandler, where encPub is required but ignored.
 */
@Serializable data class RegisterBody(val nick: String, val encPub: String)
