package com.velrotix.klich.common.model

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.crypto.api.LocalIdentity
import com.velrotix.klich.common.now
import kotlinx.serialization.Serializable
import kotlin.text.Charsets

/**
 * Запрос об удалении узла [target]. Подписан отправителем [by]
 * ключом [byPub]; подпись хранится в [sig].
 */
@Serializable
data class Removal(
    val target: String,
    val by: String,
    val byPub: String,
    val ts: Long,
    val sig: String = "",
) {
    /** Каноническое представление для подписи. */
    fun canonical(): String = "remove/v1\n$target\n$by\n$ts"

    companion object {
        fun create(me: LocalIdentity, target: String): Removal {
            // ts is part of the signed text.
            val r = Removal(target = target, by = me.peerId, byPub = me.sigPub.b64(), ts = now())
            // Signs the UTF-8 bytes of canonical(), which leaves out sig and byPub, so copying the
            // signature in does not change the signed text.
            return r.copy(sig = me.sign(r.canonical().toByteArray(Charsets.UTF_8)).b64())
        }
    }
}
