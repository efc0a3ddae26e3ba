package com.velrotix.klich.common.vault

import kotlinx.serialization.Serializable

/** Метаданные хранилища (никакого пароля/сида в открытом виде). */
@Serializable
data class VaultMetadata(
    val version: Int = 1,
    val saltHex: String,
    val checkHex: String,
    val createdAt: Long,
    val label: String? = null,
)
