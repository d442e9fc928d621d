/*
 * One chat entry; its timestamp defaults to creation time in epoch milliseconds.
 */
package com.zenbevo.aida.data

data class Message(
    val text: String,
    val type: MessageType,
    val imageUris: List<String> = emptyList(),   // attached images
    val timestamp: Long = System.currentTimeMillis()
)
