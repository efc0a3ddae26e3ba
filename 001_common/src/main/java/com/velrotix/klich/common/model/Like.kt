/*
 * Records a signed like or unlike of a post. create fills in the caller's peer id, public key and
 * current time, then signs the canonical text with that identity.
 */
package com.velrotix.klich.common.model

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.now
import com.velrotix.klich.common.crypto.api.LocalIdentity
import kotlinx.serialization.Serializable

/** Signed like toggle. */
@Serializable
data class Like(
    private val postId: String,
    private val by: String,
    private val byPub: String,
    private val ts: Long,
    private val on: Boolean = true,
    private val sig: String = "",
) {
    /**
     * Fields are joined by newlines in a fixed order, and changing that order breaks every
     * existing signature.
     */
    fun canonical(): String = "like/v1\n$postId\n$by\n$on\n$ts"

    companion object {
        fun create(me: LocalIdentity, postId: String, on: Boolean): Like {
            val l = Like(postId, me.peerId, me.sigPub.b64(), now(), on)
            return l.copy(sig = me.sign(l.canonical().toByteArray()).b64())
        }
    }
}
