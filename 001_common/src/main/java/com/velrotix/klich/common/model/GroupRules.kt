package com.velrotix.klich.common.model

/** Правила принятия новой версии [GroupState]. Чистая функция.
 *  Кого-то выгнали — он просто не попал в следующую версию.
 *  @param current текущая версия (null — ещё не знаем группу)
 *  @param next принимаемая версия (уже с проверенной подписью)
 *  @param sender кто подписал [next] */
object GroupRules {

    /** Можно ли принять [next] вместо [current]. Владелец = member с ролью "owner". */
    fun canApply(current: GroupState?, next: GroupState, sender: String): Boolean {
        // инварианты — любая версия
        if (next.members.size > 200) return false
        // Every version needs exactly one owner, so a version with none or with two is rejected.
        if (next.members.count { it.role == "owner" } != 1) return false
        if (next.title.isBlank() || next.title.length > 64) return false

        if (current == null) {
            // первичное создание: отправитель — админ в своём state и сам же его подписал
            return next.isAdmin(sender) && next.updatedBy == sender
        }
        // The version must strictly grow, so a replayed or equal version is rejected.
        if (next.id != current.id || next.version <= current.version) return false
        // владелец не меняется (передачи владения нет)
        if (next.owner != current.owner) return false

        // Rights are judged by the current version, so a promotion inside next grants nothing yet.
        return when (current.roleOf(sender)) {
            "owner" -> true
            "admin" -> {
                val before = current.members.associate { it.peerId to it.role }
                // роли owner/admin не меняются, все остальные — только member
                val rolesOk = next.members.all { nm ->
                    val was = before[nm.peerId]
                    // A newcomer (was == null) may join only as member, so an admin cannot add
                    // admins.
                    if (was == "owner" || was == "admin") nm.role == was else nm.role == "member"
                }
                // удалены только рядовые участники
                val removedOnlyMembers = current.members.filter { it.role != "member" }
                    .all { next.member(it.peerId) != null }
                rolesOk && removedOnlyMembers
            }
            else -> false   // member/чужой — state не пишет вообще
        }
    }
}
