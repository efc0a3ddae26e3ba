/*
 * Turns a message's source text into styled blocks for display. parse walks the lines and groups
 * them into paragraph, quote or fenced code blocks, then passes paragraph and quote text to
 * inline. inline scans character by character and tries the markup patterns only where markup can
 * start. Plain stretches between matches go to autolink, which splits off bare URLs, and then to
 * tags, which turns hashtags that pass Hashtags.norm into "tag:" links. Each Run carries a single
 * style, so styles never nest.
 */
package com.velrotix.klich.common.text

import kotlin.text.Regex

/** Поддерживаемое MD-подмножество:
 *
 *  **жирный**  *курсив* или _курсив_  ~~зачёркнутый~~
 *  `код`  ```блок кода```  > цитата
 *  [текст](https://url)  и голые ссылки автоматически  #хэштеги
 *  перенос строки — перенос строки
 *
 *  Нет заголовков, списков или HTML.
 *  Символ \n сохраняется в тексте как есть. */
object Markdown {

    enum class Style { BOLD, ITALIC, STRIKE, CODE, LINK }
    data class Run(val text: String, val styles: Set<Style> = emptySet(), val url: String? = null)

    enum class Kind { PARAGRAPH, QUOTE, CODE }
    data class Block(val kind: Kind, val runs: List<Run>)

    /** Разобрать на блоки. */
    fun parse(src: String): List<Block> {
        val out = mutableListOf<Block>()
        /**
         * CRLF is normalised first so that a stray \r is not left at line ends, where it would
         * break fence and quote detection.
         */
        val lines = src.replace("\r\n", "\n").split('\n')
        val para = mutableListOf<String>()
        val quote = mutableListOf<String>()

        fun flushPara() { if (para.isNotEmpty()) { out += Block(Kind.PARAGRAPH, inline(para.joinToString("\n"))); para.clear() } }
        fun flushQuote() { if (quote.isNotEmpty()) { out += Block(Kind.QUOTE, inline(quote.joinToString("\n"))); quote.clear() } }

        var i = 0
        while (i < lines.size) {
            val ln = lines[i]
            // A fence may be indented. Any text after ``` on the fence line is dropped.
            if (ln.trimStart().startsWith("```")) {
                flushPara(); flushQuote()
                val code = mutableListOf<String>()
                i++
                while (i < lines.size && !lines[i].trimStart().startsWith("```")) code += lines[i++]
                out += Block(Kind.CODE, listOf(Run(code.joinToString("\n"), setOf(Style.CODE))))
                // Skips the closing fence. With no closing fence the code block runs to the end,
                // and i passes lines.size, which simply ends the loop.
                i++
                continue
            }
            // Unlike a fence, a quote needs '>' in the first column. One space after it is
            // removed, so "> hi" becomes "hi".
            if (ln.startsWith(">")) {
                flushPara(); quote += ln.removePrefix(">").removePrefix(" ")
            } else {
                // Blank lines stay inside the paragraph. Only a quote or code block splits
                // paragraphs, so "a\n\nb" gives one paragraph.
                flushQuote(); para += ln
            }
            i++
        }
        flushPara(); flushQuote()
        return out
    }

    // инлайн: код, ссылка, затем жирный/зачёркнутый/курсив, наконец голые ссылки

    private val CODE = Regex("""`([^`\n]+)`""")
    private val LINK = Regex("""\[([^\]\n]+)]\((https?://[^\s)]+)\)""")
    private val BOLD = Regex("""\*\*(?=\S)(.+?)(?<=\S)\*\*""")
    private val STRIKE = Regex("""~~(?=\S)(.+?)(?<=\S)~~""")
    // lookaround не даёт курсиву сработать на `**` и внутри слов.
    private val ITALIC = Regex("""(?<![\w*])\*(?=\S)([^*\n]+?)(?<=\S)\*(?![\w*])|(?<![\w_])_(?=\S)([^_\n]+?)(?<=\S)_(?![\w_])""")
    private val URL = Regex("""https?://[^\s<>"'\]\[)]+""")

    fun inline(s: String): List<Run> {
        val runs = mutableListOf<Run>()
        var pos = 0
        val plain = StringBuilder()

        fun flush() {
            if (plain.isNotEmpty()) { runs += autolink(plain.toString()); plain.clear() }
        }

        while (pos < s.length) {
            // разметку пробуем только с символов, с которых она может начинаться
            val m = if (s[pos] in "*[_`~") listOf(CODE to Style.CODE, LINK to Style.LINK, BOLD to Style.BOLD,
                STRIKE to Style.STRIKE, ITALIC to Style.ITALIC)
                .firstNotNullOfOrNull { (re, style) -> re.matchAt(s, pos)?.let { it to style } } else null
            if (m == null) { plain.append(s[pos]); pos++; continue }
            val (match, style) = m
            flush()
            when (style) {
                Style.LINK -> runs += Run(match.groupValues[1], setOf(Style.LINK), match.groupValues[2])
                // The italic pattern has two alternatives. Group 1 is filled for '*' and group 2
                // for '_'. A group that did not take part is empty, so ifEmpty picks the one that
                // matched.
                Style.ITALIC -> runs += Run(match.groupValues[1].ifEmpty { match.groupValues[2] }, setOf(Style.ITALIC))
                else -> runs += Run(match.groupValues[1], setOf(style))
            }
            pos = match.range.last + 1
        }
        flush()
        return runs
    }

    /** Голые http(s)-ссылки становятся кликабельными, знаки препинания в хвосте остаются снаружи,
     *  а #хэштеги становятся кликабельными (url "tag:тег"). */
    private fun autolink(s: String): List<Run> {
        val out = mutableListOf<Run>()
        var pos = 0
        for (m in URL.findAll(s)) {
            val url = m.value.trimEnd('.', ',', '!', '?', ';', ':')
            if (m.range.first > pos) out += tags(s.substring(pos, m.range.first))
            out += Run(url, setOf(Style.LINK), url)
            pos = m.range.first + url.length
        }
        if (pos < s.length) out += tags(s.substring(pos))
        return out
    }

    /** Делить обычный текст по #хэштегам на ссылки; одиночный «#» не трогаем. */
    private fun tags(s: String): List<Run> {
        val out = mutableListOf<Run>()
        var pos = 0
        for (m in Hashtags.RE.findAll(s)) {
            // The regex also matches digit-only tags such as "#123". norm rejects these, and
            // continue leaves them as plain text.
            val tag = Hashtags.norm(m.groupValues[1]) ?: continue
            if (m.range.first > pos) out += Run(s.substring(pos, m.range.first))
            // The visible text keeps the '#' and the original case, while the url uses the
            // lowercased tag.
            out += Run(m.value, setOf(Style.LINK), "tag:$tag")
            pos = m.range.last + 1
        }
        if (pos < s.length) out += Run(s.substring(pos))
        return out
    }
}
