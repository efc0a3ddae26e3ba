/*
 * One ICE server entry: its URLs, with optional username and credential.
 */
package com.velrotix.klich.data

data class IceServer(
    val urls: List<String>,
    val username: String = "",
    val credential: String = "",
)
