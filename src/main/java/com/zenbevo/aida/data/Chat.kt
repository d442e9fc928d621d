/*
 * A chat with an id, renamable title, pin flag and message list.
 */
package com.zenbevo.aida.data

data class Chat(
    val id: String,
    var title: String,
    val messages: MutableList<Message> = mutableListOf(),
    var pinned: Boolean = false
)
