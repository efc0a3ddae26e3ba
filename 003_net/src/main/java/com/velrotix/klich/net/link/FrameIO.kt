/*
 * Abstracts a message transport where each send or receive moves one whole message.
 */
package com.velrotix.klich.net.link

/** Message transport under [SecureLink]: each call carries exactly one message. */
interface FrameIO {
    suspend fun send(bytes: ByteArray)
    /** The next message, or null once the transport is closed. */
    suspend fun receive(): ByteArray?
    fun close()
}
