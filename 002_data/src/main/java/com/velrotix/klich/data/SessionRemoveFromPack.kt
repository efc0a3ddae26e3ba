/*
 * Removes one sticker from the account's own pack and publishes a re-created version that keeps
 * the same pack id.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.stickers.StickerPack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Убрать стикер из своего набора.
 * Переподписывает и переиздаёт новую версию набора.
 */
suspend fun Session.removeFromPack(pack: StickerPack, itemId: String): StickerPack = withContext(Dispatchers.IO) {
    require(pack.owner == account.peerId) { tr("Менять можно только свой набор") }
    val remaining = pack.items.filter { it.id != itemId }
    // Removing the last sticker is refused, while an unknown itemId leaves the items unchanged but
    // still republishes the pack.
    require(remaining.isNotEmpty()) { tr("В наборе должен остаться хотя бы один стикер") }
    val updated =
        StickerPack.create(account, pack.title, pack.kind, remaining, pack.id)
    publishPack(updated)
}
