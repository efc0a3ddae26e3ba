package com.velrotix.klich.common.crypto

import com.velrotix.klich.common.unb64
import kotlinx.serialization.Serializable

/**
 * Проверка подписанного манифеста обновления.
 *
 * Подпись покрывает код версии, имя версии и поля android и windows
 * (в нижнем регистре).
 */
object UpdateSigning {

    /** Поле [sig] не входит в подписываемую строку. */
    @Serializable
    data class Signed(
        val versionCode: Int,
        val versionName: String,
        val android: String = "",
        val windows: String = "",
        val sig: String = ""
    ) {
        /** Строка, которую реально подписывают и проверяют. */
        fun canonical(): String = buildString {
            // The fixed prefix ties the signature to this format and version.
            append("klich-update/v1\n")
            append(versionCode).append('\n')
            append(versionName).append('\n')
            // Lowercasing means fields that differ only in letter case verify identically.
            append(android.lowercase()).append('\n')
            append(windows.lowercase())
        }
    }

    /** true, если подпись манифеста верна для ключа [publicB64]; при любой ошибке false. */
    fun verify(publicB64: String, manifest: Signed): Boolean = try {
        Crypto.verify(
            unb64(publicB64),
            manifest.canonical().toByteArray(Charsets.UTF_8),
            unb64(manifest.sig)
        )
    } catch (e: Throwable) {
        // Malformed base64, a bad key or any other exception gives false instead of being thrown.
        false
    }
}
