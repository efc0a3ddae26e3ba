package com.velrotix.klich.data.model

import com.velrotix.klich.common.model.GifItem

/**
 * Ответ на запрос GIF.
 */
sealed interface GifAnswer {
    /** Поиск GIF не настроен. */
    data object NotConfigured : GifAnswer

    /** Нет доступной ноды. */
    data object NoNode : GifAnswer

    /**
     * A when over GifAnswer must also handle the two objects above.
     */
    data class Items(val items: List<GifItem>) : GifAnswer
}
