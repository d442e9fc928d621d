package com.zenbevo.aida.ui

// AIDA markdown model

/**
 * Блоки markdown: заголовки, маркированные/нумерованные списки, блоки кода, абзацы.
 */
internal sealed class MdBlock {
    /**
     * level is not range-checked here.
     */
    data class Header(val level: Int, val text: String) : MdBlock()
    data class Bullet(val text: String) : MdBlock()
    data class Numbered(val number: Int, val text: String) : MdBlock()
    /**
     * lang may be null, so consumers must handle code blocks without a language.
     */
    data class Code(val code: String, val lang: String?) : MdBlock()
    data class Paragraph(val text: String) : MdBlock()
}
