/*
 * Checks text handling: markdown blocks and inline runs, hashtag finding and normalising, the
 * moderation verdicts with their reasons and messages, and translation lookups by language.
 * I18n.lang is global, so the translation test saves it and restores it in finally to keep other
 * tests unaffected.
 */
package com.velrotix.klich.common.text

import com.velrotix.klich.common.i18n.I18n
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.i18n.trf
import com.velrotix.klich.common.moderation.Moderation
import com.velrotix.klich.common.text.Markdown.Kind
import com.velrotix.klich.common.text.Markdown.Run
import com.velrotix.klich.common.text.Markdown.Style
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TextTest {

    @Test fun markdownBlocks() {
        // CRLF line endings split blocks the same way LF does.
        val blocks = Markdown.parse("hi\r\n> quoted\n>more\n```kt\nval x = 1\n```\nend")
        assertEquals(listOf(Kind.PARAGRAPH, Kind.QUOTE, Kind.CODE, Kind.PARAGRAPH), blocks.map { it.kind })
        // Quote lines are joined with newlines, with or without a space after the '>' sign.
        assertEquals("quoted\nmore", blocks[1].runs.single().text)
        // The fence's language tag is dropped, and the body becomes one CODE run.
        assertEquals(Run("val x = 1", setOf(Style.CODE)), blocks[2].runs.single())
        // A quote marker only counts at the start of the line.
        assertEquals(Kind.PARAGRAPH, Markdown.parse(" > not a quote").single().kind)
    }

    @Test fun markdownInline() {
        val runs = Markdown.inline("**b** *i* _j_ ~~s~~ `c` [t](https://a.b/x) see https://e.org/doc?! #Kotlin #123 a**b")
        // The trailing ?! stays outside the bare URL, and #Kotlin links to tag:kotlin. #123 and
        // the unclosed a**b stay plain text.
        assertEquals(listOf(
            Run("b", setOf(Style.BOLD)), Run(" "), Run("i", setOf(Style.ITALIC)), Run(" "),
            Run("j", setOf(Style.ITALIC)), Run(" "), Run("s", setOf(Style.STRIKE)), Run(" "),
            Run("c", setOf(Style.CODE)), Run(" "), Run("t", setOf(Style.LINK), "https://a.b/x"), Run(" see "),
            Run("https://e.org/doc", setOf(Style.LINK), "https://e.org/doc"), Run("?! "),
            Run("#Kotlin", setOf(Style.LINK), "tag:kotlin"), Run(" #123 a**b"),
        ), runs)
    }

    @Test fun hashtags() {
        // Non-Latin letters and underscores are allowed, but a # inside a word or after & does not
        // start a tag.
        assertEquals(listOf("Тег_1", "x2"), Hashtags.RE.findAll("#Тег_1 and #x2, not a#b or &#39").map { it.groupValues[1] }.toList())
        // norm drops the # and lowercases the rest.
        assertEquals("тег", Hashtags.norm("#ТЕГ"))
        // An all-digit tag, a one-letter tag and a tag with a hyphen all give null.
        assertNull(Hashtags.norm("#123"))
        assertNull(Hashtags.norm("#a"))
        assertNull(Hashtags.norm("#a-b"))
    }

    @Test fun moderation() {
        // Ordinary text and blank text pass.
        assertTrue(Moderation.check("Привет, как дела? Хлеб и небо.").ok)
        assertTrue(Moderation.check("Выпил ибупрофен").ok)
        assertTrue(Moderation.check("  ").ok)
        assertEquals(Moderation.Reason.ILLEGAL, Moderation.check("Продам мефедрон").reason)
        assertEquals(Moderation.Reason.ILLEGAL, Moderation.check("купить оружие").reason)
        assertEquals(Moderation.Reason.ADULT, Moderation.check("my NSFW channel").reason)
        // Repeated letters, masked letters and spaced-out letters are still caught.
        assertEquals(Moderation.Reason.PROFANITY, Moderation.check("what the fuuuck").reason)
        assertEquals(Moderation.Reason.PROFANITY, Moderation.check("ну ты f**k").reason)
        assertEquals(Moderation.Reason.PROFANITY, Moderation.check("п и з д е ц").reason)
        // The message is the fixed Russian text for the reason.
        assertEquals("Публикация отклонена: контент 18+", Moderation.check("porn").message)
        // Patterns that spell out repeats or '+' match the word as written.
        assertEquals(Moderation.Reason.ADULT, Moderation.check("xxx 18+").reason)
        assertEquals(Moderation.Reason.PROFANITY, Moderation.check("you asshole").reason)
    }

    @Test fun translation() {
        val was = I18n.lang
        try {
            I18n.lang = "de"
            assertEquals("Foto", tr("Фото"))
            // Placeholders are filled after translation.
            assertEquals("Höchstens 5 Seiten", trf("Не больше {0} страниц", 5))
            // A key with no translation is returned as it is, with its placeholder filled.
            assertEquals("ohne Schlüssel 1", trf("ohne Schlüssel {0}", 1))
            I18n.lang = "be"
            assertEquals("Фота", tr("Фото"))
            // A missing Belarusian entry falls back to the source text.
            assertEquals("Нет такого", tr("Нет такого"))
            I18n.lang = "xx"
            // An unknown language code becomes en.
            assertEquals("en", I18n.lang)
            assertEquals("Photo", tr("Фото"))
            I18n.lang = "ru"
            assertEquals("Фото", tr("Фото"))
            assertEquals("fr", I18n.fromSystem("fr-FR"))
            // fromSystem maps uk to ru and unsupported languages to en.
            assertEquals("ru", I18n.fromSystem("uk"))
            assertEquals("en", I18n.fromSystem("ja"))
        } finally {
            I18n.lang = was
        }
    }
}
