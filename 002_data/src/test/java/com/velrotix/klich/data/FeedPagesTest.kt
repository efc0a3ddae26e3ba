/*
 * Exercises the social side of a session against TestNet's relay: publishing, following, comments,
 * likes, edits, deletes, reports, search and forwarding, then pages with handles, photos and a
 * per-account limit. Each test opens its own TestNet with use, so the relay and cores are closed
 * when the block ends even if an assertion fails. Relay-side effects such as subscriptions and
 * reports are checked directly on net.relay.social, and subscriptions are polled with until. The
 * second test covers refusals: blocked text, a posting rate limit, and a core with no nodes that
 * must return null or throw.
 */
package com.velrotix.klich.data

import com.velrotix.klich.data.model.Attachment
import com.velrotix.klich.data.model.GifAnswer
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Posts, follows and pages through the relay, as an app calls them. */
class FeedPagesTest {
    @TempDir lateinit var tmp: File
    /**
     * 300 bytes counting up from 0, used both as a post attachment and as a page photo.
     */
    private val png = ByteArray(300) { it.toByte() }

    @Test fun feedFollowsAndPages() = runBlocking<Unit> {
        TestNet(tmp).use { net ->
            val a = net.account("alice")
            val b = net.account("bob")
            net.contacts(a, b)

            // Feed
            val post = a.publish("hello world")
            val pic = a.publish("with a picture", listOf(Attachment("p.png", "image/png", png)))
            // The attachment's image/png type is classed as kind image.
            assertEquals("image", pic.allMedia.single().kind)
            b.follow(a.peerId)
            assertTrue(b.isFollowing(a.peerId))
            // The relay may record the subscriber after follow returns, so the test polls the
            // relay until it has.
            until { b.peerId in net.relay.social.subscribers(a.peerId) }
            // The feed is newest first: pic was published after post, so it comes first.
            assertEquals(listOf(pic.id, post.id), b.feed(Long.MAX_VALUE)!!.posts.map { it.id })
            val comment = b.publish("nice", replyTo = post.id)
            assertEquals(listOf(comment.id), a.comments(post.id)!!.map { it.id })
            b.like(post.id, true)
            val edited = a.editPost(post, "hello again")
            a.deletePost(pic.id)
            // After the edit and the delete only the edited post remains, with one comment, one
            // like, and the post in b's liked set.
            b.feed(Long.MAX_VALUE)!!.let { f ->
                assertEquals(listOf("hello again"), f.posts.map { it.text })
                assertEquals(1, f.comments[post.id])
                assertEquals(1, f.likes[post.id])
                assertEquals(setOf(post.id), f.liked)
            }
            b.report(post.id, "spam")
            assertTrue(net.relay.social.reports.any { it.first == post.id && it.second == "spam" })
            // Search matches the edited text, not the original.
            assertEquals(listOf(post.id), b.search("again")!!.posts.map { it.id })
            assertEquals(listOf(post.id), b.channel(a.peerId)!!.posts.map { it.id })
            assertEquals("alice", b.postNick(edited))
            b.forwardPost(edited, a.peerId)
            a.messages.chat(b.peerId).await { l -> l.any { it.text == "hello again" && it.fwd == "alice" } }
            b.unfollow(a.peerId)
            assertFalse(b.isFollowing(a.peerId))
            until { b.peerId !in net.relay.social.subscribers(a.peerId) }

            // Pages
            val page = a.createPage("Alice's page", "about", "@Founder", png)
            assertEquals("founder", page.handle)
            assertNotNull(page.photo)
            assertTrue(a.isFollowing(page.id))
            // A handle already used by a page throws IllegalStateException; one that is a
            // registered nick throws IllegalArgumentException once b's ledger knows that nick.
            assertFailsWith<IllegalStateException> { b.createPage("Mine", "", "founder", ByteArray(0)) }
            b.ledger.heightFlow.await { b.ledger.lookup("alice") != null }
            assertFailsWith<IllegalArgumentException> { b.createPage("Mine", "", "alice", ByteArray(0)) }
            a.createPage("Two", "", "page_two", ByteArray(0))
            a.createPage("Three", "", "page_three", ByteArray(0))
            // The founder page plus two more fill the allowance, so a fourth is refused and
            // pagesOf reports three.
            assertFailsWith<IllegalArgumentException> { a.createPage("Four", "", "page_four", ByteArray(0)) }
            assertEquals(3, b.pagesOf(a.peerId)!!.size)
            // A null photo keeps the page's existing photo; an empty array, passed further on,
            // removes it.
            a.updatePage(page, "Renamed", "about", "founder", null)
            assertEquals(page.photo, b.findPage("founder")!!.photo)
            a.setCommentsOff(page.id, true)
            b.findPage("founder")!!.let { assertEquals("Renamed", it.title); assertTrue(it.commentsOff) }
            a.updatePage(page, "Renamed", "about", "founder", ByteArray(0))
            assertNull(b.findPage("founder")!!.photo)
            // The account's own id also works here, and the flag then shows in its channel meta.
            a.setCommentsOff(a.peerId, true)
            assertTrue(b.channel(a.peerId)!!.meta!!.commentsOff)

            // A page handle counts as taken when checked as a nick.
            assertNotNull(b.nickProblem("page_two"))

            // The founder's page, once it exists, is followed, and its posts come in the feed
            b.followFounder()
            until { b.isFollowing(page.id) }
            until { b.peerId in net.relay.social.subscribers(page.id) }
            val onPage = a.publish("on the page", page = page.id)
            b.feed(Long.MAX_VALUE)!!.let { f ->
                assertEquals(onPage.id, f.posts.first().id)
                assertEquals("Renamed", f.pages[page.id]?.title)
            }
            assertEquals(listOf(onPage.id), b.channel(page.id)!!.posts.map { it.id })
            assertEquals(setOf(page.id), b.search("renamed")!!.pages.keys)
        }
    }

    @Test fun refusalsAndNoNode() = runBlocking<Unit> {
        TestNet(tmp).use { net ->
            val a = net.account("alice")
            // Text with this marker is refused with IllegalStateException.
            assertFailsWith<IllegalStateException> { a.publish("xxx 18+") }
            val post = a.publish("one")
            // One plus four makes five posts in quick succession; the sixth throws
            // TooFastException.
            repeat(4) { a.publish("post $it") }
            assertFailsWith<TooFastException> { a.publish("one too many") }
            // This TestNet is given no GIF folder, so GIF search answers NotConfigured.
            assertEquals(GifAnswer.NotConfigured, a.gifSearch("cat"))

            // A core with an empty node list, kept in net.cores with the others.
            val lone = KlichCore(File(tmp, "lone").toOkioPath(), "test", emptyList()).also { net.cores += it }
            val s = assertIs<com.velrotix.klich.data.common.Result.Success<Session>>(lone.signUp("loner", PASSWORD.toCharArray())).data
            // Editing another account's post throws IllegalArgumentException.
            assertFailsWith<IllegalArgumentException> { s.editPost(post, "mine now") }
            assertFailsWith<IllegalStateException> { s.publish("hi") }
            // With no node, reads return null and writes throw.
            assertNull(s.feed(Long.MAX_VALUE))
            assertNull(s.findPage("founder"))
            assertEquals(GifAnswer.NoNode, s.gifSearch("cat"))
            assertFailsWith<IllegalArgumentException> { s.claimNick("loner_2") }
            // nickTaken returns null when there is no node to ask.
            assertNull(lone.nickTaken("alice"))
        }
    }
}
