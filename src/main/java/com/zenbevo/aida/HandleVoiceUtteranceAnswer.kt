/*
 * Turns the reply to one spoken utterance in a voice call into a chat message, stores it locally
 * and remotely, then speaks it.
 */
package com.zenbevo.aida

import com.zenbevo.aida.data.ApiClient
import com.zenbevo.aida.data.Chat
import com.zenbevo.aida.data.ChatResult
import com.zenbevo.aida.data.Message
import com.zenbevo.aida.data.MessageType

import kotlinx.coroutines.flow.update

internal suspend fun AidaViewModel.handleVoiceUtteranceAnswer(text: String, chat: Chat) {
    // Any error becomes a fixed apology, so the call always has something to say.
    val answer = when (val r = ApiClient.sendMessage(text, _state.value.settings, chat.id, _state.value.userId)) {
        is ChatResult.Ok -> r.answer
        is ChatResult.Err -> "Извини, сейчас не получается ответить."
    }
    if (!_state.value.callActive) return // звонок завершён после запроса
    chat.messages.add(Message(answer, MessageType.AI))
    // The state gets a fresh copy of the message list, and the call moves to SPEAKING.
    _state.update { it.copy(messages = chat.messages.toList(), callState = VoiceCallState.SPEAKING, callAnswer = answer) }
    saveChatsLocal(_state.value.chats)
    syncChatToServer(chat.id)
    speak(answer)
}
