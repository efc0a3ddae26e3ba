// Stand-in relay node (not the real node server): published sticker packs and installs in memory.
package com.velrotix.klich.relay

import com.velrotix.klich.net.mesh.PackHooks
import com.velrotix.klich.stickers.StickerPack

/** Answers "" when it accepts a pack, else the reason. */
class MemPacks : PackHooks {
    private val packs = LinkedHashMap<String, StickerPack>()
    private val installs = HashMap<String, MutableSet<String>>()

    @Synchronized override fun publish(pack: StickerPack): String {
        if (packs[pack.id]?.owner.let { it != null && it != pack.owner }) return "not yours"
        packs[pack.id] = pack
        return ""
    }

    @Synchronized override fun get(ids: List<String>): List<StickerPack> = ids.mapNotNull { packs[it] }

    @Synchronized override fun find(q: String, kind: String, owner: String): List<StickerPack> =
        packs.values.filter {
            q.trim().lowercase() in it.title.lowercase() && (kind.isEmpty() || it.kind.name == kind) &&
                (owner.isEmpty() || it.owner == owner)
        }.sortedByDescending { installs(it.id) }

    @Synchronized override fun installs(id: String): Int = installs[id]?.size ?: 0

    @Synchronized override fun install(id: String, who: String, on: Boolean) {
        if (id !in packs) return
        val set = installs.getOrPut(id) { mutableSetOf() }
        if (on) set += who else set -= who
    }
}
