@file:JvmName("I18nKt")

package com.velrotix.klich.common.i18n

/** Translate a key into the current language (Russian key -> dictionary value). */
fun tr(s: String) = I18n.tr(s)

/** Translate a key and substitute positional `{0}`, `{1}`, … placeholders with [args] (each
 *  stringified). Example: trf("Scan: {0}/{1}", done, total). */
fun trf(pattern: String, vararg args: Any): String {
    var s = I18n.tr(pattern)
    // Substitution runs after translation, so dictionary entries keep the placeholders;
    // trf("{0}/{1}", 3, 10) gives "3/10".
    args.forEachIndexed { i, a -> s = s.replace("{$i}", a.toString()) }
    return s
}
