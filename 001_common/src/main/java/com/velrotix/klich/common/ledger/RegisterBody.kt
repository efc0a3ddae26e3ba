package com.velrotix.klich.common.ledger

import kotlinx.serialization.Serializable

/**
 * Also decoded by ReleaseHandler and AdminReleaseHandler, where encPub is ignored; a {nick} body
 * leaves it empty, which RegisterHandler refuses as a bad key.
 */
@Serializable data class RegisterBody(val nick: String, val encPub: String = "")
