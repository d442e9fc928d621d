/*
 * Checks parseMarkdown and buildInline on inputs chosen to hit each rule once, comparing whole
 * block lists and the style of each span.
 */
package com.zenbevo.aida.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.zenbevo.aida.ui.theme.aidaColors
import org.junit.Assert.assertEquals
import org.junit.Test

/** The parser's rules as its comments state them. */
class MarkdownTest {
    @Test
    fun parseMarkdownFollowsItsRules() {
        // Traced: the CRLF and LF lines join into "one two" until the whitespace-only line; an
        // indented fence keeps its language; four hashes stay a paragraph; bold markers are left
        // for buildInline; a number too big for Int becomes 1; an unclosed fence takes the rest as
        // code with no language.
        val src = "one\r\ntwo\n \n  ```py\nx = 1\n  ```\n# Title\n#### four\n- item\n**bold** start\n99999999999. big\n```\nunclosed\nfence"
        assertEquals(
            listOf(
                MdBlock.Paragraph("one two"),
                MdBlock.Code("x = 1", "py"),
                MdBlock.Header(1, "Title"),
                MdBlock.Paragraph("#### four"),
                MdBlock.Bullet("item"),
                MdBlock.Paragraph("**bold** start"),
                MdBlock.Numbered(1, "big"),
                MdBlock.Code("unclosed\nfence", null),
            ),
            parseMarkdown(src),
        )
    }

    @Test
    fun buildInlineStylesMarkedRunsAndLeavesUnclosedMarkersLiteral() {
        val s = buildInline("**b** _i_ `c` [l](http://x) [n] __ **u", aidaColors("dark", true))
        // The markers of closed runs disappear, while [n] without a URL, the empty __ and the
        // unclosed ** stay as typed.
        assertEquals("b i c l [n] __ **u", s.text)
        // Pairs the text each span covers with its style, in span order, so each marker can be
        // checked against its effect.
        val styled = s.spanStyles.map { s.text.substring(it.start, it.end) to it.item }
        assertEquals(listOf("b", "i", "c", "l"), styled.map { it.first })
        assertEquals(FontWeight.Bold, styled[0].second.fontWeight)
        assertEquals(FontStyle.Italic, styled[1].second.fontStyle)
        assertEquals(FontFamily.Monospace, styled[2].second.fontFamily)
        assertEquals(Color(0xFF4A90D9), styled[3].second.color)
    }
}
