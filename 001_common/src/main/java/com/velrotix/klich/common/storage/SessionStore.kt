package com.velrotix.klich.common.storage

internal interface SessionStore {
    /** Flush any pending writes to storage. */
    fun flush()

    /**
     * The interface leaves it to each implementation whether close also flushes pending writes.
     */
    fun close()
}
