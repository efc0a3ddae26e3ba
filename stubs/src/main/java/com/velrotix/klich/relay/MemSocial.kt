// Stand-in relay node (not the real node server): posts, channels, pages, likes and subscriptions in memory.
package com.velrotix.klich.relay

import com.velrotix.klich.common.model.ChannelMeta
import com.velrotix.klich.common.model.Like
import com.velrotix.klich.common.model.Page
import com.velrotix.klich.common.model.Post
import com.velrotix.klich.common.model.Removal
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.net.mesh.SocialHooks
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Answers "" when it accepts, else the reason. Subscriptions are likes of "sub:<pageId>". */
class MemSocial : SocialHooks {
    private val posts = LinkedHashMap<String, Post>()
    private val metas = HashMap<String, ChannelMeta>()
    private val pages = LinkedHashMap<String, Page>()
    /** postId -> who likes it. */
    private val likes = HashMap<String, MutableSet<String>>()
    val reports = mutableListOf<Triple<String, String, String>>()

    @Synchronized override fun publish(post: Post, host: String): String {
        val old = posts[post.id]
        if (old != null && old.author != post.author) return "not yours"
        posts[post.id] = post
        return ""
    }

    @Synchronized override fun meta(meta: ChannelMeta, host: String): String {
        metas[meta.author] = meta
        return ""
    }

    @Synchronized override fun remove(removal: Removal, host: String): String {
        val post = posts[removal.target] ?: return "not found"
        if (removal.by != post.author && removal.by != pages[post.pageId]?.owner) return "not yours"
        posts.remove(removal.target)
        return ""
    }

    @Synchronized override fun report(target: String, reason: String, host: String) { reports += Triple(target, reason, host) }

    private fun tops(before: Long, limit: Int, pick: (Post) -> Boolean) =
        posts.values.filter { it.replyTo == null && it.ts < before && pick(it) }.sortedByDescending { it.ts }.take(limit)

    @Synchronized override fun feed(authors: List<String>, before: Long, limit: Int, viewer: String): List<Post> =
        tops(before, limit) { it.pageId in authors || it.author in authors }

    @Synchronized override fun comments(postId: String): List<Post> =
        posts.values.filter { it.replyTo == postId }.sortedBy { it.ts }

    @Synchronized override fun channel(author: String, before: Long, limit: Int): Pair<ChannelMeta?, List<Post>> =
        metas[author] to tops(before, limit) { it.pageId == author }

    @Synchronized override fun commentCounts(ids: List<String>): Map<String, Int> =
        ids.associateWith { id -> posts.values.count { it.replyTo == id } }.filterValues { it > 0 }

    @Synchronized override fun page(page: Page, host: String): String {
        if (pages[page.id]?.owner.let { it != null && it != page.owner }) return "not yours"
        if (page.handle.isNotEmpty() && pages.values.any { it.handle == page.handle && it.id != page.id }) return "handle taken"
        pages[page.id] = page
        return ""
    }

    @Synchronized override fun like(like: Like, host: String): String {
        val f = wireJson.encodeToJsonElement(Like.serializer(), like).jsonObject
        val postId = f.getValue("postId").jsonPrimitive.content
        val by = f.getValue("by").jsonPrimitive.content
        val set = likes.getOrPut(postId) { mutableSetOf() }
        if (f.getValue("on").jsonPrimitive.boolean) set += by else set -= by
        return ""
    }

    @Synchronized override fun pagesOf(owner: String): List<Page> = pages.values.filter { it.owner == owner }

    @Synchronized override fun pageMeta(ids: Collection<String>): List<Page> = ids.mapNotNull { pages[it] }

    @Synchronized override fun pageByHandle(handle: String): Page? = pages.values.firstOrNull { it.handle == handle }

    @Synchronized override fun likes(ids: List<String>, viewer: String): Pair<Map<String, Int>, List<String>> =
        ids.associateWith { likes[it]?.size ?: 0 }.filterValues { it > 0 } to ids.filter { likes[it]?.contains(viewer) == true }

    /** Who subscribes to [pageId]. */
    @Synchronized fun subscribers(pageId: String): Set<String> = likes["sub:$pageId"].orEmpty().toSet()

    @Synchronized override fun search(q: String, before: Long, limit: Int): Pair<List<Post>, List<Page>> {
        val s = q.trim().lowercase()
        return tops(before, limit) { s in it.text.lowercase() } to
            pages.values.filter { s in it.title.lowercase() || s in it.handle || s in it.about.lowercase() }.take(limit)
    }
}
