/*
 * Marks whether a message came from the user or the AI.
 */
package com.zenbevo.aida.data

enum class MessageType { USER, AI }
