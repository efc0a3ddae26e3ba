/*
 * Tests for sticker packs. A pack signed with a wallet account must verify, survive wire JSON, and
 * fail once any signed field or the owner changes. Item codes must round trip and reject malformed
 * input. PackRules.checkFile must enforce per-kind size and format limits, returning the listed
 * Russian messages.
 */
package com.velrotix.klich.stickers

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.model.MediaRef
import com.velrotix.klich.common.model.wireJson
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class StickerPackTest {

    @Test fun createAndVerify(@TempDir dir: File) {
        val me = WalletAccount(File(dir, "vault.json").toOkioPath())
        me.signUp("pw".toCharArray())
        val items = listOf("a1", "b2").map { PackItem(it, MediaRef("image", "image/webp", "$it.webp", 10, "k", listOf("c")), "🙂") }
        // The title has leading spaces and is 70 characters long; the asserts below expect it
        // trimmed and cut to 64.
        val pack = StickerPack.create(me, "  " + "T".repeat(70), PackKind.STICKERS, items)
        assertTrue(pack.verify())
        assertEquals(64, pack.title.length)
        assertEquals(me.peerId, pack.owner)
        // The first item is expected to become the cover.
        assertEquals("a1", pack.cover?.id)
        // The pack survives the wire.
        assertTrue(wireJson.decodeFromString<StickerPack>(wireJson.encodeToString(pack)).verify())
        // Any change to a signed field, or another owner id, breaks it.
        assertFalse(pack.copy(title = "Other").verify())
        assertFalse(pack.copy(items = items.take(1)).verify())
        assertFalse(pack.copy(kind = PackKind.GIFS).verify())
        assertFalse(pack.copy(owner = "0".repeat(64)).verify())
        me.lock()
    }

    @Test fun itemCodes() {
        val id = StickerPack.newId()
        // A code built from an id and the tag "abcdef01" parses back into the same pair.
        assertEquals(id to "abcdef01", StickerPack.parseCode(StickerPack.code(id, "abcdef01")))
        assertNull(StickerPack.parseCode(null))
        // A missing tag, an uppercase tag, a short tag and a wrong prefix all give null.
        assertNull(StickerPack.parseCode("pk/$id"))
        assertNull(StickerPack.parseCode("pk/$id/ABCDEF01"))
        assertNull(StickerPack.parseCode("pk/$id/abc"))
        assertNull(StickerPack.parseCode("xx/$id/abcdef01"))
    }

    @Test fun checkFile() {
        // Exactly 512 KB passes for stickers and one byte more fails; for GIFs the limit is 4096
        // KB.
        assertNull(PackRules.checkFile(PackKind.STICKERS, "image/webp", 512 * 1024L))
        assertEquals("файл больше 512 КБ", PackRules.checkFile(PackKind.STICKERS, "image/png", 512 * 1024L + 1))
        assertNull(PackRules.checkFile(PackKind.GIFS, "image/gif", 4L * 1024 * 1024))
        assertEquals("файл больше 4096 КБ", PackRules.checkFile(PackKind.GIFS, "image/gif", 4L * 1024 * 1024 + 1))
        assertTrue(PackRules.checkFile(PackKind.STICKERS, "video/mp4", 1)!!.startsWith("формат не подходит"))
    }
}
