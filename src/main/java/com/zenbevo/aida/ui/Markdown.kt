/*
 * Renders a small Markdown subset as Compose UI. parseMarkdown walks the source line by line and
 * turns it into a list of MdBlock values: code fences, headers, bullets, numbered items and
 * paragraphs. MarkdownText keeps that list per input string and draws each block with its own text
 * style. buildInline turns bold, inline code, italic and link spans inside a block's text into an
 * AnnotatedString. CodeBlock draws fenced code with a language label and a copy button.
 */
package com.zenbevo.aida.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenbevo.aida.ui.theme.AidaColors

@Composable
fun MarkdownText(text: String, colors: AidaColors, modifier: Modifier = Modifier) {
    // Parsing reruns only when the text changes, so recompositions with the same string reuse the
    // block list.
    val blocks = remember(text) { parseMarkdown(text) }
    Column(modifier) {
        blocks.forEach { b ->
            when (b) {
                is MdBlock.Code      -> CodeBlock(b.code, b.lang, colors)
                is MdBlock.Header    -> {
                    // The parser caps header levels at 3, so the else branch covers only level 3.
                    val sz = when (b.level) { 1 -> 22.sp; 2 -> 19.sp; else -> 17.sp }
                    Text(buildInline(b.text, colors),
                        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
                        color = colors.text, fontSize = sz, fontWeight = FontWeight.Bold)
                }
                is MdBlock.Bullet    -> Row(Modifier.padding(vertical = 2.dp)) {
                    Text("•  ", color = colors.text, fontSize = 15.sp, lineHeight = 22.sp)
                    Text(buildInline(b.text, colors), color = colors.text, fontSize = 15.sp, lineHeight = 22.sp)
                }
                is MdBlock.Numbered  -> Row(Modifier.padding(vertical = 2.dp)) {
                    Text("${b.number}.  ", color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp)
                    Text(buildInline(b.text, colors), color = colors.text, fontSize = 15.sp, lineHeight = 22.sp)
                }
                is MdBlock.Paragraph -> Text(buildInline(b.text, colors),
                    modifier = Modifier.padding(vertical = 2.dp),
                    color = colors.text, fontSize = 15.sp, lineHeight = 23.sp)
            }
        }
    }
}

@Composable
private fun CodeBlock(code: String, lang: String?, colors: AidaColors) {
    val clipboard = LocalClipboardManager.current
    // Both colors are fixed rather than taken from the theme; only isDark chooses between them.
    val bgCol = if (colors.isDark) Color(0xFF161616) else Color(0xFFF0F0F3)
    Column(
        Modifier.padding(vertical = 6.dp).fillMaxWidth()
            .clip(RoundedCornerShape(12.dp)).background(bgCol)
    ) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 2.dp, end = 4.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // A fence with no language after its backticks is labelled "code".
            Text(lang ?: "code", color = colors.muted, fontSize = 11.sp, modifier = Modifier.weight(1f))
            // The copy button puts the raw code string on the clipboard, without any styling.
            IconButton(
                onClick = { clipboard.setText(AnnotatedString(code)) },
                modifier = Modifier.size(30.dp)
            ) {
                Icon(Icons.Default.ContentCopy, contentDescription = "Копировать код",
                    modifier = Modifier.size(14.dp), tint = colors.muted)
            }
        }
        // Inside a horizontal scroll the Text gets unbounded width, so long code lines do not wrap
        // and scroll sideways instead.
        Box(
            Modifier.horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp).padding(bottom = 10.dp)
        ) {
            Text(code, color = colors.text, fontSize = 13.sp,
                fontFamily = FontFamily.Monospace, lineHeight = 19.sp)
        }
    }
}

// ── Parser ─────────────────────────────────────────────────────────────────────

internal fun parseMarkdown(src: String): List<MdBlock> {
    // CRLF is normalized first so that splitting on "\n" leaves no stray '\r' at the end of each
    // line.
    val lines  = src.replace("\r\n", "\n").split("\n")
    val blocks = mutableListOf<MdBlock>()
    val para   = StringBuilder()
    var i      = 0

    // Each non-paragraph block calls this before it is added, so accumulated paragraph text keeps
    // its place in the block order.
    fun flushPara() {
        if (para.isNotBlank()) blocks += MdBlock.Paragraph(para.toString().trim())
        para.clear()
    }

    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trimStart()
        // A fence may be indented, and whatever follows the backticks on that line becomes the
        // language.
        if (trimmed.startsWith("```")) {
            flushPara()
            val lang = trimmed.removePrefix("```").trim().ifBlank { null }
            val code = StringBuilder()
            i++
            while (i < lines.size && !lines[i].trimStart().startsWith("```")) {
                code.append(lines[i]).append("\n"); i++
            }
            // trimEnd drops the newline appended after the last line, along with any trailing
            // blank lines inside the fence.
            blocks += MdBlock.Code(code.toString().trimEnd('\n'), lang)
            // The extra increment skips the closing fence line.
            i++; continue
        }
        // For example, "## Title" gives level 2 and the text "Title". "#### x" is not a header,
        // because three hashes must be followed by whitespace, so that line falls through to
        // paragraph text.
        val hm = Regex("^(#{1,3})\\s+(.*)").find(trimmed)
        if (hm != null) {
            flushPara()
            blocks += MdBlock.Header(hm.groupValues[1].length, hm.groupValues[2].trim())
            i++; continue
        }
        // Whitespace is required after the marker, so a line starting with "**bold**" stays
        // paragraph text instead of becoming a bullet.
        val bm = Regex("^[-*]\\s+(.*)").find(trimmed)
        if (bm != null) {
            flushPara(); blocks += MdBlock.Bullet(bm.groupValues[1]); i++; continue
        }
        // For example, "3) x" gives Numbered(3, "x"). A digit run too long for Int makes
        // toIntOrNull return null, and the number falls back to 1.
        val nm = Regex("^(\\d+)[.)]\\s+(.*)").find(trimmed)
        if (nm != null) {
            flushPara()
            blocks += MdBlock.Numbered(nm.groupValues[1].toIntOrNull() ?: 1, nm.groupValues[2])
            i++; continue
        }
        if (trimmed.isBlank()) { flushPara(); i++; continue }
        // Consecutive plain lines are joined with single spaces into one paragraph, which ends at
        // a blank line or a block marker.
        if (para.isNotEmpty()) para.append(" ")
        para.append(trimmed); i++
    }
    flushPara()
    return blocks
}

// ── Inline formatting ──────────────────────────────────────────────────────────

internal fun buildInline(text: String, colors: AidaColors): AnnotatedString = buildAnnotatedString {
    // The cases are checked in order. "**" is tested before a single '*' so that bold markers are
    // not read as italics. Markers inside a matched span are appended verbatim and not parsed
    // again.
    var i = 0
    while (i < text.length) {
        when {
            text.startsWith("**", i) -> {
                val e = text.indexOf("**", i + 2)
                // If there is no closing "**", one character is emitted literally and the scan
                // moves on by one.
                if (e != -1) { withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(text.substring(i + 2, e)) }; i = e + 2 }
                else append(text[i++])
            }
            text[i] == '`' -> {
                val e = text.indexOf('`', i + 1)
                if (e != -1) {
                    withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = colors.surface2)) {
                        append(text.substring(i + 1, e))
                    }
                    i = e + 1
                } else append(text[i++])
            }
            (text[i] == '*' || text[i] == '_') -> {
                val ch = text[i]; val e = text.indexOf(ch, i + 1)
                // e > i + 1 requires at least one character between the delimiters, so a pair such
                // as "__" is emitted as literal characters.
                if (e != -1 && e > i + 1) {
                    withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(text.substring(i + 1, e)) }
                    i = e + 1
                } else append(text[i++])
            }
            text[i] == '[' -> {
                val ce = text.indexOf(']', i)
                // For example, "[label](url)" shows "label" in blue, drops the URL entirely and
                // attaches no click handler.
                if (ce != -1 && ce + 1 < text.length && text[ce + 1] == '(') {
                    val ue = text.indexOf(')', ce)
                    if (ue != -1) {
                        withStyle(SpanStyle(color = Color(0xFF4A90D9))) { append(text.substring(i + 1, ce)) }
                        i = ue + 1
                    } else append(text[i++])
                } else append(text[i++])
            }
            else -> append(text[i++])
        }
    }
}
