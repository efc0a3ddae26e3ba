package com.velrotix.klich.common.i18n

/** Minimal i18n: Russian is the source language; unknown languages fall back to English. */
object I18n {
    val languages = linkedMapOf(
        "ru" to "Русский", "en" to "English", "be" to "Беларуская", "kk" to "Қазақша",
        "uz" to "Oʻzbekcha", "es" to "Español", "pt" to "Português", "de" to "Deutsch", "fr" to "Français",
    )
    private val cis = setOf("be", "kk", "uz")

    /**
     * Unknown codes are stored as "en", so lang always names a supported language.
     */
    @Volatile
    var lang: String = "ru"
        set(v) { field = if (languages.containsKey(v)) v else "en" }

    private val dicts by lazy {
        mapOf(
            "en" to DictEn.map, "be" to DictBe.map, "kk" to DictKk.map, "uz" to DictUz.map,
            "es" to DictEs.map, "pt" to DictPt.map, "de" to DictDe.map, "fr" to DictFr.map,
        )
    }

    /** Keep the brand mark rendering as O₂ even when embedded in translated sentences. */
    private val o2Regex = Regex("""\bO2\b""")

    /**
     * Translate [s]. Russian passes through; CIS languages keep the original; other languages use
     * their dictionary, falling back to English and then to the original string.
     */
    fun tr(s: String): String {
        // Russian keys are the source text; a CIS miss shows the Russian, other misses try
        // English, then the key.
        val t = if (lang == "ru") s
        else dicts[lang]?.get(s) ?: if (lang in cis) s else (dicts.getValue("en")[s] ?: s)
        return brand(t)
    }

    fun brand(s: String): String = if (s.contains("O2")) s.replace(o2Regex, "O₂") else s

    /** Resolve a supported language from a system language code (e.g. "fr-FR" -> "fr"). */
    fun fromSystem(code: String): String {
        // "fr-FR" becomes "fr"; an empty code yields "" and falls through to "en".
        val base = code.lowercase().take(2)
        if (languages.containsKey(base)) return base
        // These languages are not offered, so their users get Russian.
        if (base in setOf("uk", "ky", "tg", "hy", "az", "ka", "tk", "mo")) return "ru"
        return "en"
    }
}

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
