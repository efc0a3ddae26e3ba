package com.velrotix.klich.net.mesh

import com.velrotix.klich.common.model.Page
import com.velrotix.klich.net.proto.ImportPlatform
import com.velrotix.klich.net.proto.ImportSource

/**
 * Мост импорта листов. [platforms] — список платформ,
 * [search] — поиск листов по платформе, [pick] — загрузить лист.
 */
interface ImportHooks {
    /** Доступные платформы. */
    fun platforms(): List<ImportPlatform>

    /** Поиск листов по [q] на платформе [platform]. */
    fun search(platform: String, q: String): List<ImportSource>

    /** Загрузить лист по [input] на платформе [platform] и вернуть его вместе с Page. */
    fun pick(platform: String, input: String, by: String): Pair<String, Page>?
}
