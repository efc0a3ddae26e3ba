/*
 * Checks sticker packs, GIF search and imported sources against TestNet's relay, which in the
 * second test is given a GIF folder and a sources folder written to disk first. The pack test
 * builds, grows, trims and publishes packs on one account, then finds, installs, reorders and
 * removes them on another and sends a sticker from one. The sources test searches a platform
 * folder, picks a source as a followed page, then drops it and records that sources were asked.
 */
package com.velrotix.klich.data

import com.velrotix.klich.data.model.GifAnswer
import com.velrotix.klich.stickers.PackKind
import com.velrotix.klich.stickers.StickerPack
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Sticker packs, GIFs and imported sources through the relay and its folders. */
class PacksGifsSourcesTest {
    @TempDir lateinit var tmp: File
    /**
     * Each file gets 200 bytes that depend on n, so files with different n differ in content.
     */
    private fun png(n: Int) = Session.PackFile("s$n.png", "image/png", ByteArray(200) { (it * n).toByte() })

    @Test fun stickerPacks() = runBlocking<Unit> {
        TestNet(tmp).use { net ->
            val a = net.account("alice")
            val b = net.account("bob")
            net.contacts(a, b)
            val pack = a.createPackFromFiles("Cats", listOf(png(1)), PackKind.STICKERS)
            val grown = a.addToPackChecked(pack, listOf(png(2), png(3)))
            // Removing the first item leaves the rest in their order.
            val trimmed = a.removeFromPack(grown, grown.items.first().id)
            assertEquals(grown.items.drop(1).map { it.id }, trimmed.items.map { it.id })
            assertEquals(listOf(trimmed), a.myPacks)
            // A second pack is built from the trimmed items and published directly.
            val other = a.publishPack(StickerPack.create(a.account, "Dogs", PackKind.STICKERS, trimmed.items))

            val found = b.findPacks("cat", PackKind.STICKERS)
            // Only the Cats pack matches cat; its count starts at 0 and reaches 1 after b installs
            // it.
            assertEquals(listOf(pack.id to 0), found.map { it.first.id to it.second })
            assertEquals(trimmed.items.map { it.id }, b.packById(pack.id)!!.items.map { it.id })
            b.installPack(found.single().first)
            b.installPack(b.packById(other.id)!!)
            // Installed packs are listed newest first, until movePackFirst puts one at the front.
            assertEquals(listOf(other.id, pack.id), b.myPacks.map { it.id })
            b.movePackFirst(pack.id)
            assertEquals(listOf(pack.id, other.id), b.myPacks.map { it.id })
            until { b.findPacks("cat", PackKind.STICKERS).single().second == 1 }
            b.removePack(other.id)
            assertEquals(listOf(pack.id), b.myPacks.map { it.id })

            val item = trimmed.items.first()
            b.sendPackSticker(a.peerId, trimmed, item, null)
            // The sticker arrives as text holding the code for the pack and item.
            a.messages.chat(b.peerId).await { l -> l.any { it.text == StickerPack.code(pack.id, item.id) } }
        }
    }

    @Test fun gifsAndSources() = runBlocking<Unit> {
        val gifs = File(tmp, "gifs").apply { mkdirs() }
        File(gifs, "happy-cat.gif").writeBytes(byteArrayOf(71, 73, 70, 1))
        File(gifs, "dog.gif").writeBytes(byteArrayOf(71, 73, 70, 2))
        val sources = File(tmp, "sources").apply { mkdirs() }
        File(sources, "tube").mkdirs()
        // The first line becomes the title; the file name gives the handle.
        File(sources, "tube/newsdaily.txt").writeText("News Daily\nThe daily news")
        TestNet(tmp, gifs, sources).use { net ->
            val a = net.account("alice")
            val items = assertIs<GifAnswer.Items>(a.gifSearch("cat")).items
            // Only happy-cat.gif matches cat.
            assertEquals(1, items.size)
            assertContentEquals(byteArrayOf(71, 73, 70, 1), a.gifBytes("happy-cat.gif"))

            val found = a.searchSources("tube", "news")!!
            assertEquals(listOf("newsdaily"), found.items.map { it.handle })
            assertEquals(listOf("tube"), found.platforms.map { it.id })
            // The handle is given with a leading @; picking both follows the page and records it
            // in settings.
            val page = a.pickSource("tube", "@newsdaily")
            assertEquals("News Daily", page.title)
            assertTrue(a.isFollowing(page.id))
            assertEquals(listOf(page.id), a.settings.value.pickedSources.map { it.pageId })
            a.dropSource(page.id)
            assertFalse(a.isFollowing(page.id))
            assertTrue(a.settings.value.pickedSources.isEmpty())
            a.markSourcesAsked()
            assertTrue(a.settings.value.sourcesAsked)
        }
    }
}
