package com.velrotix.klich.common.crypto

import java.nio.ByteBuffer

/**
 * Пруфы работы. Подбирается nonce, при котором хеш от (данные + nonce)
 * начинается с заданного числа нулевых бит. Генерация дорогая, проверка мгновенная.
 * Ожидаемое число попыток порядка 2^bits, на 16 битах это примерно 65 тысяч хешей.
 *
 * Хеш считается как SHA-256 от (data || nonce), где nonce записан
 * восемью байтами в порядке big-endian.
 */
object Pow {

    /** Число нулевых бит в начале дайджеста. */
    fun leadingZeroBits(h: ByteArray): Int {
        var bits = 0
        for (b in h) {
            val v = b.toInt() and 0xFF
            if (v == 0) { bits += 8; continue }
            // The byte sits in the low 8 of 32 bits. For example, 0x10 gives 27 leading zeros,
            // minus 24, which is 3 bits.
            bits += Integer.numberOfLeadingZeros(v) - 24
            break
        }
        return bits
    }

    /** Подбирает nonce по [data]. При [bits] <= 0 возвращает 0 мгновенно. */
    fun solve(data: ByteArray, bits: Int): Long {
        if (bits <= 0) return 0
        var nonce = 0L
        // The search has no upper bound. Starting at 0, it returns the smallest passing nonce.
        while (!check(data, nonce, bits)) nonce++
        return nonce
    }

    fun check(data: ByteArray, nonce: Long, bits: Int): Boolean {
        if (bits <= 0) return true
        // ByteBuffer writes big-endian by default, which matches the documented hash input.
        val n = ByteBuffer.allocate(8).putLong(nonce).array()
        return leadingZeroBits(Crypto.sha256(data, n)) >= bits
    }
}
