package com.velrotix.klich.common.model

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.now
import com.velrotix.klich.common.unb64
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.crypto.api.LocalIdentity
import kotlinx.serialization.Serializable

/**
 * Channel metadata — a small signed descriptor, separate from posts, so the author can describe
 * his channel. Self-signed by the author over the [canonical] string; [verify] only checks that
 * the key matches the author id and that this blob was signed with it.
 */
@Serializable
data class ChannelMeta(
    val author: String,
    val authorPub: String,
    val about: String = "",
    val ts: Long,
    val sig: String = "",
    /** The "comments off" flag — part of the signed [canonical] string, so it can't be stripped in
     * transit. Absent/false = a normal channel with comments. */
    val commentsOff: Boolean = false,
) {
    fun canonical(): String =
        // The v2 marker is appended only when comments are off, so ordinary channels keep the v1 form.
        if (commentsOff) "channel/v1\n$author\n$about\n$ts\nv2\ncomments-off"
        else "channel/v1\n$author\n$about\n$ts"

    /**
     * Bad base64 or any thrown error yields false instead of escaping. authorPub is not in
     * canonical, so only the author id match ties it to the signature.
     */
    fun verify(): Boolean = runCatching {
        val pub = authorPub.unb64()
        Crypto.peerIdOf(pub) == author &&
            Crypto.verify(pub, canonical().toByteArray(), sig.unb64())
    }.getOrDefault(false)

    companion object {
        // The signature covers about only after it is trimmed and cut to 300 chars, and copy adds
        // sig last, so sig itself never enters the signed canonical string.
        fun create(me: LocalIdentity, about: String, commentsOff: Boolean): ChannelMeta =
            ChannelMeta(
                author = me.peerId,
                authorPub = me.sigPub.b64(),
                about = about.trim().take(300),
                ts = now(),
                commentsOff = commentsOff,
            ).run { copy(sig = me.sign(canonical().toByteArray()).b64()) }
    }
}
