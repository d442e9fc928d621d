/*
 * Bundles in one read-only value what the chat screen shows: chats, open chat and messages,
 * generation progress, settings, user, search, connection, errors and voice-call status.
 */
package com.zenbevo.aida

import com.zenbevo.aida.data.Chat
import com.zenbevo.aida.data.Message
import com.zenbevo.aida.data.Settings

/**
 * Defaults give a guest user with nothing loaded, nothing generating and no active call.
 */
data class ChatUiState(
    val chats: List<Chat> = emptyList(),
    val currentChatId: String? = null,
    val messages: List<Message> = emptyList(),
    val isGenerating: Boolean = false,
    val typingText: String? = null,
    val settings: Settings = Settings(),
    val userEmail: String? = null,
    val userId: String = "guest",
    val searchQuery: String = "",
    val connectionOk: Boolean = true,
    val errorMessage: String? = null,
    val suggestionSeed: Int = 0,
    // Voice call
    val callActive: Boolean = false,
    val callState: VoiceCallState = VoiceCallState.IDLE,
    val callPartial: String = "",
    val callAnswer: String = "",
    val callLevel: Float = 0f,
    val callMuted: Boolean = false
)
