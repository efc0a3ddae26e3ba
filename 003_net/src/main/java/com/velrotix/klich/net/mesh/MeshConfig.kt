package com.velrotix.klich.net.mesh

/**
 * Сетевой конфиг: роль, сложность proof-of-work для входящих и исходящих связей,
 * бюджет рёбер, сроки и квоты хранения.
 */
data class MeshConfig(
    /** Роль: обычный участник или узел. */
    val isNode: Boolean = false,
    /** Сложность proof-of-work для входящих связей, бит. */
    val inboundPowBits: Int = 12,
    /** Сложность proof-of-work для исходящих связей, бит. */
    val outboundPowBits: Int = 16,
    /** Бюджет рёбер по роли: обычный участник — 24, узел — 2000. */
    val maxLinks: Int = if (isNode) 2000 else 24,
    /** Сроки хранения, дней: pin=30, cache=3. */
    val pinDays: Int = 30,
    val cacheDays: Int = 3,
    /** Квоты на владельца (байты): pin — 500 МиБ, cache — 64 МиБ. */
    val pinQuotaPerOwner: Long = 500L * 1024 * 1024,
    val cacheQuotaPerOwner: Long = 64L * 1024 * 1024,
    /** Список разрешённых узлов; null — любой. */
    val nodeAllowlist: Set<String>? = null,
)
