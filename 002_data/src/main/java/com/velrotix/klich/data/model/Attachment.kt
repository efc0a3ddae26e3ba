package com.velrotix.klich.data.model

/**
 * Вложение к сообщению.
 */
class Attachment(
    /** Имя файла. */
    val name: String,
    /** MIME-тип. */
    val mime: String,
    /** Содержимое файла. */
    val bytes: ByteArray,
)
