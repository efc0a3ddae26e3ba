package com.velrotix.klich.common.moderation

import java.util.Locale

/**
 * Тройной фильтр публичного текста:
 *
 * 1) нецензурная лексика (`хуй`, `пизд`, `блядь` и пр., в том числе маски со звёздочками);
 * 2) контент для 18+ (порно, откровенное, `xxx`, `nsfw`, `nudes`…);
 * 3) запрещённое — наркотики, оружие, взрывчатка, детское порно (`закладки`, `кладмен`,
 *    `мефедрон`, `mdma`, `спайс`, `кокаин`, `героин`…).
 *
 * Латинские буквы и цифры, похожие на кириллицу, приводятся к кириллице, повторы букв сжимаются.
 * Без внешних зависимостей — это всё regex + списки.
 */
object Moderation {

    enum class Reason(val title: String) {
        PROFANITY("нецензурная лексика"),
        ADULT("контент 18+"),
        ILLEGAL("запрещённый контент"),
    }

    data class Verdict(val ok: Boolean, val reason: Reason? = null) {
        val message: String
            get() = reason?.let { "Публикация отклонена: ${it.title}" } ?: ""
    }

    /**
     * Categories are checked in a fixed order (ILLEGAL, then ADULT, then PROFANITY), and the first
     * hit decides the reason, so text matching several categories is reported under the earliest
     * one.
     */
    fun check(text: String): Verdict {
        if (text.isBlank()) return Verdict(true)
        val words = words(text)
        val glued = glue(text)
        if (ILLEGAL.any { it.containsMatchIn(glued) } || words.any { w -> ILLEGAL_WORDS.any { it.matches(w) } })
            return Verdict(false, Reason.ILLEGAL)
        if (ADULT.any { it.containsMatchIn(glued) } || words.any { w -> ADULT_WORDS.any { it.matches(w) } })
            return Verdict(false, Reason.ADULT)
        // Tokens are split on whitespace alone because words() strips '*', which would erase the
        // masks that masked() looks for.
        val masks = text.lowercase().split(Regex("\\s+")).any { masked(it.trim(',', '.', '!', '?')) }
        return if (masks || PROFANITY_GLUED.any { it.containsMatchIn(glued) } || words.any { w -> PROFANITY.any { it.containsMatchIn(w) } })
            Verdict(false, Reason.PROFANITY)
        else Verdict(true)
    }

    // латиница и цифры, похожие на кириллицу, в трюках обхода
    private val LOOKALIKE = mapOf(
        'a' to 'а', 'b' to 'в', 'c' to 'с', 'e' to 'е', 'h' to 'н', 'k' to 'к',
        'm' to 'м', 'o' to 'о', 'p' to 'р', 't' to 'т', 'x' to 'х', 'y' to 'у',
        'u' to 'и', 'n' to 'п', '0' to 'о', '3' to 'з', '6' to 'б', '@' to 'а',
        '$' to 'с', 'ё' to 'е',
    )

    private fun cyr(s: String): String = s.lowercase().map { LOOKALIKE[it] ?: it }.joinToString("")
    /**
     * Collapses any run of a repeated character, e.g. "хууууй" becomes "хуй".
     */
    private fun squeeze(s: String) = s.replace(Regex("(.)\\1+"), "$1")

    /** слова текста в исходной и кириллической форме, со сжатыми повторами букв, без дублей */
    private fun words(text: String): List<String> {
        // Hyphens and dashes also split words, so "на-хуй" yields "на" and "хуй".
        val raw = text.lowercase().split(Regex("[\\s,.!?;:()\\[\\]{}\"«»—–-]+")).filter { it.isNotEmpty() }
        // Joining characters are removed so "х_у_й" becomes "хуй"; each word is kept in both its
        // original and Cyrillic-mapped form, and as written, so "xxx", "18+" and doubled letters
        // still meet the patterns that spell them out.
        return raw.flatMap { w -> w.replace(Regex("[*_#~^`'|/\\\\+]"), "").let { listOf(w, squeeze(it), squeeze(cyr(it))) } }
            .distinct()
    }

    /** склеенный текст целиком (только буквы, цифры, '@' и '$') для regex matching */
    private fun glue(text: String): String {
        // Dropping spaces and punctuation lets spread-out spellings like "п и з д а" match the
        // glued patterns.
        val s = text.lowercase().filter { it.isLetterOrDigit() || it == '@' || it == '$' }
        // The space keeps a pattern from matching across the end of the original form and the
        // start of the mapped one.
        return squeeze(s) + " " + squeeze(cyr(s))
    }

    private val PROFANITY_GLUED = listOf(Regex("хуй|пизд|fuck|cunt|motherf"))

    /**
     * ^ anchors to the start of a word, so these patterns catch prefixed and inflected forms but
     * not the same letters in the middle of an unrelated word. The "и" spelling counts only after a
     * prefix, so words that begin with "иб" pass.
     */
    private val PROFANITY = listOf(
        Regex("^(?!иб)(на|по|за|от|у|вы|до|раз|рас|про|под|при|пере|об|въ|съ|недо|не)?[еи]б(а|у|л|н|е|ё|и|ы|ош|ал|ет|ут)"),
        Regex("^(на|по|за|от|у|вы|до|раз|рас|про|под|при|пере|об|въ|съ|не)?ъ?еб(ан|л|ну|ат|аш|ут|ёт|ет)"),
        Regex("^(на|по|за|от|вы|до|раз|про|под|при|пере|об|не)?ху[йяеёию]"),
        Regex("пизд"),
        Regex("^бля"),
        Regex("^мудак|^мудил|^мудо"),
        Regex("^пид[оа]р|^педик"),
        Regex("^гандон|^гондон"),
        Regex("залуп"),
        Regex("^шлюх"),
        Regex("^манд[аеуы]$"),
        Regex("^сучк|^сука$|^суки$"),
        Regex("^fuck|^motherfuck|fucking|^shit|^bullshit|^cunt|^bitch|^asshole|^dickhead|^nigg|^fagg"),
    )

    /** маски со звёздочками: ловим только по известным словам той же длины */
    private val MASKABLE = listOf(
        "хуй", "хуя", "хую", "хуйня", "пизда", "пиздец", "пизды", "блядь", "бля", "ебать", "ебал",
        "ебаный", "заебал", "мудак", "сука", "fuck", "fucking", "shit", "bitch",
    )

    /** контент 18+ — порно, откровенное, подписки на такое */
    private val ADULT_WORDS = listOf(
        Regex("^порн.*"), Regex("^porn.*"), Regex("^xxx$"), Regex("^nsfw$"), Regex("^nudes?$"),
        Regex("^onlyfans$"), Regex("^эскорт.*"), Regex("^интим.*"), Regex("^проститут.*"),
        Regex("^вебкам.*"), Regex("^webcam$"), Regex("^хентай.*"), Regex("^hentai$"),
        Regex("^18\\+$"),
    )
    private val ADULT = listOf(
        Regex("секс(за|услуг)|интимуслуг|sexforsale|sexchat|сексчат|голыефото"),
    )

    /** наркотики, взрывчатка, педофилия — матч целым словом */
    private val ILLEGAL_WORDS = listOf(
        Regex("^закладк.*"), Regex("^кладмен.*"), Regex("^мефедрон.*"), Regex("^амфетамин.*"),
        Regex("^метамфетамин.*"), Regex("^кокаин.*"), Regex("^героин.*"), Regex("^гашиш.*"),
        Regex("^спайс.*"), Regex("^mdma$"), Regex("^мдма$"), Regex("^cocaine$"), Regex("^heroin$"),
        Regex("^meth$"), Regex("^педофил.*"), Regex("^pedo.*"), Regex("^lolicon$"),
        Regex("^взрывчатк.*"), Regex("^тротил.*"),
    )
    private val ILLEGAL = listOf(
        Regex("детск\\p{L}{0,3}порн|childporn|cporn|купит\\p{L}{0,2}(наркот|оружи|пистолет|автомат|патрон)|" +
                "продам(наркот|оружи|пистолет|автомат|патрон)|(наркот|оружи)\\p{L}{0,3}(купит|продаж|доставк)"),
    )

    private fun masked(w: String): Boolean {
        // Text of only asterisks never counts as a mask.
        if ('*' !in w || w.all { it == '*' }) return false
        val forms = listOf(w.lowercase(), cyr(w))
        // A mask matches a listed word of the same length, where each character that isn't '*' is
        // equal at its position, e.g. "п***а" matches "пизда".
        return MASKABLE.any { k -> forms.any { f -> f.length == k.length && f.indices.all { i -> f[i] == '*' || f[i] == k[i] } } }
    }
}
