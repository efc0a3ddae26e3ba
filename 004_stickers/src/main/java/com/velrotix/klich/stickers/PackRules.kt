package com.velrotix.klich.stickers

/** Ограничения файлов наборов (байты): стикер ≤ 512 КБ, GIF ≤ 4 МБ. */
object PackRules {
    private val STICKER_MIMES = setOf("image/webp", "image/png", "image/jpeg", "image/gif")
    val GIF_MIMES: Set<String> = setOf("image/gif", "image/webp", "image/png", "image/jpeg")

    fun maxBytes(kind: PackKind): Long = if (kind == PackKind.GIFS) 4L * 1024 * 1024 else 512 * 1024L

    /** Проверка файла набора; null — принять, иначе описание причины отказа. */
    fun checkFile(kind: PackKind, mime: String, size: Long): String? {
        val allowed = if (kind == PackKind.GIFS) GIF_MIMES else STICKER_MIMES
        // The match is exact and case-sensitive, and both sets hold the same four types.
        if (mime !in allowed) return "формат не подходит: нужны WebP, PNG, JPEG или GIF"
        // The message shows the limit in KB by integer division: 4096 for GIFS, 512 for stickers.
        if (size > maxBytes(kind)) return "файл больше ${maxBytes(kind) / 1024} КБ"
        return null
    }
}
