package com.velrotix.klich.net.mesh

import com.velrotix.klich.common.model.GifItem

/**
 * Поставщик анимаций по требованию: поиск и загрузка gif.
 */
interface GifProvider {
    /** Поиск по запросу [q]. */
    suspend fun search(q: String): List<GifItem>

    /** Скачать тело gif-файла по его url. */
    suspend fun fetch(url: String): ByteArray?
}
