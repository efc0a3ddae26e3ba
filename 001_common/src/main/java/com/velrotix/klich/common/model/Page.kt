package com.velrotix.klich.common.model

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.crypto.api.LocalIdentity
import com.velrotix.klich.common.now
import com.velrotix.klich.common.toHex
import com.velrotix.klich.common.unb64
import kotlinx.serialization.Serializable

/**
 * Self-signed public page record with a title and about text.
 * Anyone holding it can verify it against the owner's signing key.
 */
@Serializable
data class Page(
    val id: String,                 // random 24-hex page id
    val owner: String,              // owner peerId
    private val ownerPub: String,   // b64(owner signing pub)
    val title: String,              // <=64 chars
    val about: String = "",         // <=300 chars
    private val ts: Long,
    private val sig: String = "",
    val handle: String = "",        // v2: optional @handle
    val commentsOff: Boolean = false, // v3: owner closed comments for the entire Page
    val photo: MediaRef? = null,     // v4: optional cover photo
) {
    /**
     * Canonical string form of the signed fields. Fields added after the v1 layout are only
     * appended when set, each behind its own version tag, so older Pages keep reproducing
     * exactly their original signed bytes. The order below is wire-stable.
     */
    fun canonical(): String =
        "page/v1\n$id\n$owner\n$title\n$about\n$ts" +
            (if (handle.isEmpty()) "" else "\nv2\n$handle") +
            (if (commentsOff) "\nv3\ncomments-off" else "") +
            (photo?.let { "\nv4\n" + wireJson.encodeToString(MediaRef.serializer(), it) } ?: "")

    /**
     * Any decoding or verification exception yields false instead of propagating.
     */
    fun verify(): Boolean = try {
        val pub = unb64(ownerPub)
        // The owner must be the peerId derived from ownerPub, so a Page re-signed under another
        // key cannot claim this owner.
        Crypto.peerIdOf(pub) == owner &&
            id.length in 16..64 && title.isNotBlank() &&
            (handle.isEmpty() || HANDLE.matches(handle)) &&
            Crypto.verify(pub, canonical().toByteArray(), unb64(sig))
    } catch (e: Throwable) { false }

    companion object {
        /** Lowercase letters/digits/underscore, 3-24 chars. */
        val HANDLE = Regex("^[a-z0-9_]{3,24}$")

        fun cleanHandle(raw: String): String = raw.trim().removePrefix("@").lowercase()

        /**
         * The default id is 12 random bytes, which gives 24 hex chars, inside the 16..64 range
         * that verify requires.
         */
        fun create(
            me: LocalIdentity, title: String, about: String, handle: String = "",
            id: String = toHex(Crypto.randomBytes(12)),
            commentsOff: Boolean = false,
            photo: MediaRef? = null,
        ): Page {
            // Trimming and truncating happen before signing, so the stored fields are exactly the
            // bytes the signature covers.
            val p = Page(
                id = id, owner = me.peerId, ownerPub = b64(me.sigPub),
                title = title.trim().take(64), about = about.trim().take(300), ts = now(),
                handle = cleanHandle(handle), commentsOff = commentsOff, photo = photo,
            )
            // The signature covers canonical(), which omits sig itself, so copying in the
            // signature leaves the signed bytes unchanged.
            return p.copy(sig = b64(me.sign(p.canonical().toByteArray())))
        }
    }
}
