package com.velrotix.klich.stickers

import kotlinx.serialization.Serializable

/** Тип набора. */
@Serializable
enum class PackKind { STICKERS, GIFS }
