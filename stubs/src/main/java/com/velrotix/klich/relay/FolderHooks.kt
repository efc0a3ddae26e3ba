// Stand-in relay node (not the real node server): GIFs and importable sources served from folders.
package com.velrotix.klich.relay

import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.crypto.api.LocalIdentity
import com.velrotix.klich.common.model.GifItem
import com.velrotix.klich.common.model.Page
import com.velrotix.klich.common.toHex
import com.velrotix.klich.net.mesh.GifProvider
import com.velrotix.klich.net.mesh.ImportHooks
import com.velrotix.klich.net.proto.ImportPlatform
import com.velrotix.klich.net.proto.ImportSource
import java.io.File

/** Each file of [dir] is one GIF; a search matches file names, and its url is the file name. */
class FolderGifs(private val dir: File) : GifProvider {
    override suspend fun search(q: String): List<GifItem> =
        (dir.listFiles() ?: emptyArray()).filter { it.isFile && q.trim().lowercase() in it.name.lowercase() }
            .sortedBy { it.name }.map { GifItem(it.name, it.nameWithoutExtension, it.name, it.name) }

    override suspend fun fetch(url: String): ByteArray? = File(dir, File(url).name).takeIf { it.isFile }?.readBytes()
}

/**
 * Each subfolder of [dir] is a platform, each text file in it a source: its name is the handle,
 * its first line the title and the rest the description. A picked source becomes a page that
 * the relay signs, with the same id each time.
 */
class FolderImports(private val dir: File, private val me: LocalIdentity) : ImportHooks {
    private fun sources(platform: String) =
        (File(dir, File(platform).name).listFiles() ?: emptyArray()).filter { it.isFile }.sortedBy { it.name }.map {
            val lines = it.readLines()
            ImportSource(platform, it.nameWithoutExtension, lines.firstOrNull().orEmpty(), lines.drop(1).joinToString("\n").trim())
        }

    override fun platforms(): List<ImportPlatform> =
        (dir.listFiles() ?: emptyArray()).filter { it.isDirectory }.sortedBy { it.name }.map { ImportPlatform(it.name, it.name, true) }

    override fun search(platform: String, q: String): List<ImportSource> =
        sources(platform).filter { q.trim().lowercase().let { s -> s in it.handle.lowercase() || s in it.title.lowercase() } }

    override fun pick(platform: String, input: String, by: String): Pair<String, Page>? {
        val src = sources(platform).firstOrNull { it.handle.equals(input.trim().removePrefix("@"), ignoreCase = true) } ?: return null
        val id = toHex(Crypto.sha256("$platform/${src.handle}".toByteArray())).take(24)
        return src.handle to Page.create(me, src.title.ifEmpty { src.handle }, src.about, id = id)
    }
}
