/*
 * Publishes a subscription like to the node for each followed id, and sets both synced flags in
 * settings only when every request was acknowledged. subsSyncing is reset when the function ends
 * in any way, so a later call can try again.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.model.Like
import com.velrotix.klich.net.proto.Frame

/** Публикует подписки на узел; флаги в настройках ставятся только
 *  если все ответили ok, иначе оставляем как было. */
internal suspend fun Session.syncSubsBody(following: List<String>) {
    try {
        // all() stops at the first failed id; later ids wait for the next sync.
        val allOk = following.all { id ->
            val ack = try {
                // Each id goes as a like on "sub:<id>". A reply other than SocialAck, or a thrown
                // error, counts as a failure.
                mesh.nodeRequest { t -> Frame.LikePub(t, Like.create(account, "sub:$id", true)) }
                    as? Frame.SocialAck
            } catch (e: Throwable) {
                null
            }
            ack?.ok == true
        }
        if (allOk) settingsStore.update { s -> s.copy(subsSynced = true, subsSynced2 = true) }
    } finally {
        // Cleared even on failure or cancellation.
        subsSyncing = false
    }
}
