package com.velrotix.klich.common.text

/** Хэштеги #тег в тексте.
 *
 *  Тег — это '#' + буквы/цифры/подчёркивание, не короче 2 символов. */
object Hashtags {

    /** Найти хэштеги в тексте: группа 1 — сам тег без '#'. */
    val RE = Regex("""(?<![\p{L}\p{N}_#&/])#([\p{L}\p{N}_]{2,40})""")

    /** Нормализовать сырой кандидат в хэштег (нижний регистр, без '#') либо
     *  вернуть null, если это не валидный тег: короче 2 или длиннее 40
     *  символов, нет ни одной буквы, содержит символы, помимо букв, цифр и
     *  подчёркивания (например '-'). Прогонять каждого кандидата через него. */
    fun norm(raw: String): String? {
        // Lowercased, so "#Tag" and "#tag" give the same tag.
        val tag = raw.removePrefix("#").lowercase()
        // Length is counted after the '#' is removed.
        if (tag.length !in 2..40) return null
        // Digits alone, as in "#123", are not a tag, although RE matches them.
        if (!tag.any { it.isLetter() }) return null
        if (!tag.all { it.isLetterOrDigit() || it == '_' }) return null
        return tag
    }
}
