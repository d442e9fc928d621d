/*
 * Puts pinned chats first, because compareValues(b, a) reverses false-before-true order.
 */
package com.zenbevo.aida

import com.zenbevo.aida.data.Chat

import kotlin.comparisons.compareValues

internal class VisibleChatsComparator : Comparator<Chat> {
    override fun compare(a: Chat, b: Chat): Int = compareValues(b.pinned, a.pinned)
}
