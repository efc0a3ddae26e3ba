/*
 * Converts bytes to and from lowercase hex and Base64 (standard, and URL-safe without padding),
 * compares hex strings without stopping at the first difference, checks hex identifiers and reads
 * the wall clock.
 */
package com.velrotix.klich.common

import java.util.Base64

fun ByteArray.toHex(): String {
    val sb = StringBuilder(size * 2)
    for (b in this) {
        // Masks the signed byte to 0..255, so -1 becomes 255 and is written as "ff".
        val u = b.toInt() and 0xFF
        sb.append(HEX[u ushr 4])
        sb.append(HEX[u and 0x0F])
    }
    return sb.toString()
}

fun String.hexToBytes(): ByteArray {
    require(length % 2 == 0) { "Hex string must have even length, got $length" }
    val out = ByteArray(length / 2)
    var i = 0
    while (i < length) {
        // Character.digit returns -1 for a non-hex character and accepts both cases, so "A3" and
        // "a3" both parse.
        val hi = Character.digit(this[i], 16)
        val lo = Character.digit(this[i + 1], 16)
        require(hi >= 0 && lo >= 0) { "Invalid hex character at position $i: '${this[i]}${this[i + 1]}'" }
        // For "a3", hi is 10 and lo is 3, giving 0xA3.
        out[i / 2] = ((hi shl 4) or lo).toByte()
        i += 2
    }
    return out
}

fun ByteArray.b64(): String =
    Base64.getEncoder().encodeToString(this)

fun String.unb64(): ByteArray =
    Base64.getDecoder().decode(this)

fun ByteArray.b64url(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(this)

/**
 * The Java URL decoder accepts input with or without trailing padding.
 */
fun String.unb64url(): ByteArray =
    Base64.getUrlDecoder().decode(this)

// Compares every character so the running time does not depend on where the strings differ.
fun constantTimeEqualsHex(a: String, b: String): Boolean {
    if (a.length != b.length) return false
    var diff = 0
    for (i in a.indices) {
        diff = diff or (a[i].code xor b[i].code)
    }
    return diff == 0
}

fun now(): Long = System.currentTimeMillis()

// True if s is exactly `bytes` bytes written as lowercase hex.
fun isHexId(s: String, bytes: Int): Boolean {
    if (s.length != bytes * 2) return false
    // Uppercase digits fail this check.
    return s.all { it in '0'..'9' || it in 'a'..'f' }
}

private val HEX = "0123456789abcdef".toCharArray()
