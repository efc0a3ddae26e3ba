/*
 * Serializable user profile with empty or zero defaults, a joined display name, and a cleaned copy
 * that trims and caps its text fields.
 */
package com.velrotix.klich.common.model

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val nick: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val bio: String = "",
    val birthday: String = "",
    val photo: MediaRef? = null,
    val updatedAt: Long = 0,
    val friends: Int = 0,
) {
    /**
     * Blank parts are skipped, so a lone last name yields no leading space.
     */
    val fullName: String
        get() = listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * A birthday not shaped like 2001-03-09 after trimming becomes empty.
     */
    fun cleaned(): Profile = copy(
        firstName = firstName.trim().take(40),
        lastName = lastName.trim().take(40),
        bio = bio.trim().take(160),
        birthday = birthday.trim().takeIf { BIRTHDAY.matches(it) }.orEmpty(),
    )

    companion object {
        private val BIRTHDAY = Regex("^\\d{4}-\\d{2}-\\d{2}$")
    }
}
