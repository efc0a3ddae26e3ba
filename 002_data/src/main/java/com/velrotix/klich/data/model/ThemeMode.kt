/*
 * Enumerates the three theme mode choices: SYSTEM, LIGHT and DARK.
 */
package com.velrotix.klich.data.model

enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
}
