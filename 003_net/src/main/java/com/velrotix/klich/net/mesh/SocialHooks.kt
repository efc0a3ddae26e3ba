/*
 * Write calls all receive the sending host. Read calls either page with a before cursor and a
 * limit, or look up by ids, owner or handle.
 */
package com.velrotix.klich.net.mesh

import com.velrotix.klich.common.model.ChannelMeta
import com.velrotix.klich.common.model.Like
import com.velrotix.klich.common.model.Page
import com.velrotix.klich.common.model.Post
import com.velrotix.klich.common.model.Removal

/**
 * Hooks the node side implements to serve feed/channels/search.
 * A String result is the refusal reason, empty when accepted.
 */
interface SocialHooks {
    fun publish(post: Post, host: String): String
    fun meta(meta: ChannelMeta, host: String): String
    fun remove(removal: Removal, host: String): String
    /**
     * Returns nothing, so no refusal reason reaches the caller, unlike the other write calls.
     */
    fun report(target: String, reason: String, host: String)
    fun feed(authors: List<String>, before: Long, limit: Int, viewer: String): List<Post>
    fun comments(postId: String): List<Post>
    /**
     * The metadata half is nullable, so posts can come back without any channel metadata.
     */
    fun channel(author: String, before: Long, limit: Int): Pair<ChannelMeta?, List<Post>>
    fun commentCounts(ids: List<String>): Map<String, Int>
    fun page(page: Page, host: String): String
    fun like(like: Like, host: String): String
    fun pagesOf(owner: String): List<Page>
    fun pageMeta(ids: Collection<String>): List<Page>
    fun pageByHandle(handle: String): Page?
    fun likes(ids: List<String>, viewer: String): Pair<Map<String, Int>, List<String>>
    fun search(q: String, before: Long, limit: Int): Pair<List<Post>, List<Page>>

    /**
     * The empty companion object gives extension functions a target to be called on SocialHooks
     * itself.
     */
    companion object
}
