package com.velrotix.klich.data.model

import com.velrotix.klich.common.model.ChannelMeta
import com.velrotix.klich.common.model.Page
import com.velrotix.klich.common.model.Post

/**
 * Страница ленты.
 */
data class FeedPage(
    val posts: List<Post>,
    val comments: Map<String, Int> = emptyMap(),
    val meta: ChannelMeta? = null,
    val likes: Map<String, Int> = emptyMap(),
    val liked: Set<String> = emptySet(),
    val pages: Map<String, Page> = emptyMap(),
)
