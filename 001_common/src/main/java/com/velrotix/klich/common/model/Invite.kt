package com.velrotix.klich.common.model

import com.velrotix.klich.common.b64url
import com.velrotix.klich.common.unb64url

object Invite {
    fun encode(card: ContactCard): String {
        val bytes = wireJson.encodeToString(ContactCard.serializer(), card).toByteArray()
        return "o2://add/" + bytes.b64url()
    }

    /**
     * A shareable web-link version of the invite: the card in the fragment after `#`.
     */
    fun webLink(card: ContactCard, webBase: String): String {
        val base = webBase.trimEnd('/')
        val bytes = wireJson.encodeToString(ContactCard.serializer(), card).toByteArray()
        return "$base/i#" + bytes.b64url()
    }

    /**
     * Accepts an o2:// or klich:// link, a "…/i#<b64>" web form (takes the text after the last '#')
     * or the bare payload. Returns null if the card can't be read or fails verification.
     */
    fun decode(text: String): ContactCard? = try {
        val t = text.trim()
        val payload = when {
            t.startsWith("o2://add/") -> t.removePrefix("o2://add/")
            t.startsWith("klich://add/") -> t.removePrefix("klich://add/")
            // The scheme prefixes are tested first. Any other text containing '#' keeps only what
            // follows the last one.
            t.contains("#") -> t.substringAfterLast("#")
            else -> t
        }
        val card = wireJson.decodeFromString(ContactCard.serializer(), payload.unb64url().toString(Charsets.UTF_8))
        if (card.verify()) card else null
    } catch (e: Exception) {
        null
    }
}
