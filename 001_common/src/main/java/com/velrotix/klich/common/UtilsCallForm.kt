/*
 * Top-level functions that forward to the b64, unb64 and toHex extensions on ByteArray and String.
 */
package com.velrotix.klich.common

// Call forms of the Utils.kt extensions; in Utils.kt itself they would clash on the JVM.

fun b64(bytes: ByteArray): String = bytes.b64()

fun unb64(s: String): ByteArray = s.unb64()

fun toHex(bytes: ByteArray): String = bytes.toHex()
