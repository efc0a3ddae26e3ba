/*
 * Checks the title and file list, then builds and publishes a new sticker pack of the given kind.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.stickers.PackKind
import com.velrotix.klich.stickers.StickerPack

/**
 * Creates and publishes a new pack from [files]. Up to 120 items.
 */
internal suspend fun Session.createPackFromFiles(
    title: String,
    files: List<Session.PackFile>,
    kind: PackKind,
): StickerPack {
    require(title.isNotBlank()) { tr("Нужно название") }
    require(files.isNotEmpty()) { tr("Добавьте хотя бы один стикер") }
    // Files beyond the first 120 are dropped silently instead of rejected.
    val items = files.take(120).map { f -> packItem(kind, f) }
    val pack = StickerPack.create(account, title, kind, items)
    return publishPack(pack)
}
