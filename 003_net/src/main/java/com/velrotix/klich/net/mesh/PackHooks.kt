package com.velrotix.klich.net.mesh

import com.velrotix.klich.stickers.StickerPack

/**
 * Hooks the node side implements to serve sticker packs.
 * publish returns the refusal reason, empty when accepted.
 */
interface PackHooks {
    fun publish(pack: StickerPack): String
    fun get(ids: List<String>): List<StickerPack>
    fun find(q: String, kind: String, owner: String): List<StickerPack>
    fun installs(id: String): Int
    /**
     * A single call switches one install on or off, as chosen by on.
     */
    fun install(id: String, who: String, on: Boolean)
}
