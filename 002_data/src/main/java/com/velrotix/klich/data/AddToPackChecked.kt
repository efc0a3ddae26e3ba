/*
 * Appends new files to a sticker pack owned by the current account, checks ownership and the
 * 120-item cap, then rebuilds the pack under its existing id and publishes it.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.i18n.trf
import com.velrotix.klich.stickers.StickerPack

/**
 * Adds [files] to an existing pack of your own and republishes it.
 */
internal suspend fun Session.addToPackChecked(pack: StickerPack, files: List<Session.PackFile>): StickerPack {
    require(pack.owner == account.peerId) { tr("Менять можно только свой набор") }
    // The cap counts old plus new items, so 100 + 21 fails.
    require(pack.items.size + files.size <= 120) { trf("В наборе не больше {0} стикеров", 120) }
    val updated = StickerPack.create(
        account, pack.title, pack.kind, pack.items + files.map { packItem(pack.kind, it) }, pack.id,
    )
    return publishPack(updated)
}
