/*
 * Holds the app's whole state in one StateFlow of ChatUiState that the screens collect, and
 * changes it only by copying and updating that value. At construction it restores state from the
 * "aida" SharedPreferences, then launches a backend health check and, for a signed-in user, a
 * server load of chats. Chat actions add messages to the open chat, opening a new one if none is
 * open, then write the full chat list back to preferences and sync the changed chat for a
 * signed-in user. The voice call feeds recognized speech into the same chat path, while a
 * SpeechRecognizer and a TextToSpeech engine kept in fields are recreated or stopped as the call
 * changes state.
 */
package com.zenbevo.aida

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenbevo.aida.data.ApiClient
import com.zenbevo.aida.data.Chat
import com.zenbevo.aida.data.ChatResult
import com.zenbevo.aida.data.Message
import com.zenbevo.aida.data.MessageType
import com.zenbevo.aida.data.Settings
import com.zenbevo.aida.stubs.SignInService
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's state: chats and their messages, settings, the signed-in user and the voice call.
 * Chats, settings and the user are kept in SharedPreferences; a signed-in user's chats are synced.
 */
class AidaViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The single source of truth: every change is a new ChatUiState copy, so collectors see a
     * fresh value on each update.
     */
    internal val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /**
     * Holds the keys chats, settings, userEmail and userId; every write uses apply, so it is
     * queued and does not block.
     */
    private val prefs = app.getSharedPreferences("aida", Context.MODE_PRIVATE)
    /**
     * Kept so stopGeneration can cancel the answer being typed; each requestAnswer replaces it.
     */
    private var generation: Job? = null
    /**
     * At most one recognizer exists at a time, because startListening destroys the old one before
     * creating another.
     */
    private var recognizer: SpeechRecognizer? = null
    /**
     * Created on the first startCall and reused across calls; it is shut down only in onCleared.
     */
    private var tts: TextToSpeech? = null

    init {
        val email = prefs.getString("userEmail", null)
        // On a first run no keys exist, so chats parse from an empty JSON array, settings fall
        // back to defaults and the user id becomes guest.
        _state.value = ChatUiState(
            chats = chatsFromJson(prefs.getString("chats", null) ?: "[]"),
            settings = prefs.getString("settings", null)?.let(::settingsFromJson) ?: Settings(),
            userEmail = email,
            userId = prefs.getString("userId", null) ?: "guest",
        )
        // Launched after the synchronous restore, so local chats are already shown while the
        // health check and the server load run.
        viewModelScope.launch {
            _state.update { it.copy(connectionOk = ApiClient.checkHealth()) }
            if (email != null) loadChatsFromServer(_state.value.userId)
        }
    }

    /**
     * Serializes the whole list on each call, so callers must pass the full current chat list, not
     * just the chat that changed.
     */
    fun saveChatsLocal(chats: List<Chat>) {
        prefs.edit().putString("chats", chatsToJson(chats)).apply()
    }

    fun saveSettings(settings: Settings) {
        _state.update { it.copy(settings = settings) }
        prefs.edit().putString("settings", settingsToJson(settings)).apply()
    }

    fun clearError() = _state.update { it.copy(errorMessage = null) }

    // ── Chat ──────────────────────────────────────────────────────────────────

    fun sendMessage(text: String, images: List<Uri> = emptyList()) {
        val chat = openOrNewChat()
        // A message with only images still gets placeholder text, and that text becomes the chat
        // title when it is the first message.
        val msg = Message(text.ifBlank { "[Изображение]" }, MessageType.USER, images.map { it.toString() })
        addMessage(chat, msg)
        requestAnswer(chat, msg)
    }

    fun stopGeneration() {
        // Cancelling runs requestAnswer's finally block, which keeps any partly typed answer and
        // clears isGenerating.
        generation?.cancel()
    }

    fun regenerate() {
        // An answer still being typed has no button of its own; earlier ones wait until it ends.
        if (_state.value.isGenerating) return
        val chat = currentChat() ?: return
        // The last answer is dropped only when it is the final message; if the last exchange got
        // no answer, the last user message is just asked again.
        if (chat.messages.lastOrNull()?.type == MessageType.AI) chat.messages.removeAt(chat.messages.lastIndex)
        val last = chat.messages.lastOrNull { it.type == MessageType.USER } ?: return
        // Publishes the shortened list, so the removed answer disappears before the new one starts
        // typing.
        _state.update { it.copy(messages = chat.messages.toList()) }
        requestAnswer(chat, last)
    }

    fun generateImage(prompt: String) {
        val chat = openOrNewChat()
        addMessage(chat, Message(prompt, MessageType.USER))
        // URLEncoder form-encodes the prompt, so "red cat" goes into the query as red+cat.
        val url = ApiClient.BASE_URL + "/api/image?prompt=" + URLEncoder.encode(prompt, "UTF-8")
        // The answer has empty text and carries the image URL as its only image; nothing is
        // requested here.
        addMessage(chat, Message("", MessageType.AI, listOf(url)))
        saveChatsLocal(_state.value.chats)
        syncChatToServer(chat.id)
    }

    /**
     * Asks the backend about msg and types the answer out in typingText. The request runs outside
     * the generation job, so stopGeneration ends the wait at once; what was typed stays.
     */
    private fun requestAnswer(chat: Chat, msg: Message) {
        // Settings and userId are captured before the request, so changes made while waiting don't
        // affect this answer.
        val s = _state.value
        // An empty typingText, not null, marks a pending answer; the finally block sets it back to
        // null.
        _state.update { it.copy(isGenerating = true, typingText = "") }
        generation = viewModelScope.launch {
            var typed = ""
            try {
                val result = viewModelScope.async {
                    // A message with images goes through the file-based call, after imageFiles
                    // copies those images into the cache.
                    if (msg.imageUris.isEmpty()) ApiClient.sendMessage(msg.text, s.settings, chat.id, s.userId)
                    else ApiClient.sendMessageWithFiles(msg.text, s.settings, chat.id, s.userId, imageFiles(msg.imageUris))
                }.await()
                // An Ok answer is revealed word by word; an Err only sets errorMessage, so typed
                // stays empty and no answer message is added.
                when (result) {
                    is ChatResult.Ok -> Regex("\\S+\\s*").findAll(result.answer).forEach { word ->
                        typed += word.value
                        // Each regex match is a word plus the whitespace after it: "Hi there"
                        // shows "Hi " and then "Hi there". Whitespace before the first word never
                        // matches, so it never appears.
                        _state.update { it.copy(typingText = typed) }
                        // A cancel lands at this suspension point, so typed holds exactly the
                        // words shown so far.
                        delay(30)
                    }
                    is ChatResult.Err -> _state.update { it.copy(errorMessage = result.message) }
                }
            } finally {
                // Blank text means no word arrived, as after an error or a cancel before the first
                // word; the last match's trailing whitespace is dropped.
                if (typed.isNotBlank()) addMessage(chat, Message(typed.trimEnd(), MessageType.AI))
                // Runs after success, error and cancellation alike, so the screen never stays
                // stuck in the generating state.
                _state.update { it.copy(isGenerating = false, typingText = null) }
                saveChatsLocal(_state.value.chats)
                syncChatToServer(chat.id)
            }
        }
    }

    /** Copies the picked images to files whose extension follows their type. */
    private suspend fun imageFiles(uris: List<String>): List<File> = withContext(Dispatchers.IO) {
        val app = getApplication<Application>()
        uris.mapIndexed { i, u ->
            val uri = Uri.parse(u)
            // The MIME subtype becomes the extension, so image/png gives png; an unknown type
            // falls back to jpeg.
            val ext = (app.contentResolver.getType(uri) ?: "image/jpeg").substringAfter('/')
            // File names depend only on the index, so each call overwrites the files of the
            // previous one; image_0 always holds the first image.
            File(app.cacheDir, "image_$i.$ext").also { f ->
                app.contentResolver.openInputStream(uri)!!.use { input -> f.outputStream().use { input.copyTo(it) } }
            }
        }
    }

    /**
     * Null when no chat is open or when the open id is no longer in the list.
     */
    private fun currentChat(): Chat? = _state.value.let { s -> s.chats.find { it.id == s.currentChatId } }

    /** The open chat, or a new one placed first and opened. */
    private fun openOrNewChat(): Chat = currentChat() ?: Chat(UUID.randomUUID().toString(), "Новый чат").also { c ->
        _state.update { it.copy(chats = listOf(c) + it.chats, currentChatId = c.id, messages = emptyList()) }
    }

    /** The first message names the chat; the chat is swapped for a copy so the history redraws. */
    private fun addMessage(chat: Chat, msg: Message) {
        // Only the first message names the chat, cut to 40 characters.
        if (chat.messages.isEmpty()) chat.title = msg.text.take(40)
        chat.messages.add(msg)
        // The visible messages are replaced only when this chat is the open one, so an answer that
        // finishes in a chat the user has left doesn't overwrite what is on screen.
        _state.update { s ->
            s.copy(
                chats = s.chats.map { if (it.id == chat.id) chat.copy() else it },
                messages = if (s.currentChatId == chat.id) chat.messages.toList() else s.messages,
            )
        }
    }

    // ── History ───────────────────────────────────────────────────────────────

    fun newChat() = _state.update { it.copy(currentChatId = null, messages = emptyList(), suggestionSeed = it.suggestionSeed + 1) }

    /**
     * An unknown id opens an empty message list instead of failing.
     */
    fun openChat(id: String) = _state.update { s ->
        s.copy(currentChatId = id, messages = s.chats.find { it.id == id }?.messages?.toList().orEmpty())
    }

    /**
     * Titles match the query as a case-insensitive substring, so an empty query keeps every chat;
     * VisibleChatsComparator then orders the result.
     */
    fun visibleChats(): List<Chat> = _state.value.let { s ->
        s.chats.filter { it.title.contains(s.searchQuery, ignoreCase = true) }.sortedWith(VisibleChatsComparator())
    }

    fun setSearchQuery(q: String) = _state.update { it.copy(searchQuery = q) }

    /**
     * Goes through changeChat, so a pin change is saved and synced like any other edit.
     */
    fun togglePin(id: String) = changeChat(id) { it.copy(pinned = !it.pinned) }

    fun renameChat(id: String, name: String) = changeChat(id) { it.copy(title = name) }

    /**
     * Swaps in the changed copy, then saves the full list and syncs that chat; an unknown id
     * changes nothing but the list is still saved.
     */
    private fun changeChat(id: String, change: (Chat) -> Chat) {
        _state.update { s -> s.copy(chats = s.chats.map { if (it.id == id) change(it) else it }) }
        saveChatsLocal(_state.value.chats)
        syncChatToServer(id)
    }

    fun deleteChat(id: String) {
        _state.update { s ->
            val open = s.currentChatId == id
            // Deleting the open chat also closes it, so its messages don't stay on screen.
            s.copy(chats = s.chats.filter { it.id != id }, currentChatId = if (open) null else s.currentChatId, messages = if (open) emptyList() else s.messages)
        }
        saveChatsLocal(_state.value.chats)
        val s = _state.value
        if (s.userEmail != null) viewModelScope.launch { deleteChatOnServer(id, s.userId) }
    }

    /** A signed-in user's chat goes to the backend; a guest's chats stay on the device. */
    fun syncChatToServer(chatId: String) {
        val s = _state.value
        // A chat missing from the list, such as one just deleted, is not synced.
        val chat = s.chats.find { it.id == chatId } ?: return
        // The messages list is copied so that later addMessage calls on the live list don't change
        // what gets sent.
        if (s.userEmail != null) viewModelScope.launch { syncChatWithServer(chat.copy(messages = chat.messages.toMutableList()), s.userId) }
    }

    // ── Account ───────────────────────────────────────────────────────────────

    fun login(email: String, password: String) {
        // A null id means sign-in failed: only the error is set, and the user stays as before.
        val uid = SignInService.signIn(email, password)
            ?: return _state.update { it.copy(errorMessage = "Неверный e-mail или пароль") }
        // Taken before the state switches user, so the chats made as a guest are the ones
        // migrated.
        val guestChats = _state.value.chats
        // The stored email is trimmed, while signIn received it exactly as typed.
        _state.update { it.copy(userEmail = email.trim(), userId = uid, errorMessage = null) }
        prefs.edit().putString("userEmail", email.trim()).putString("userId", uid).apply()
        // Both run in one coroutine, so loading starts only after migration has finished.
        viewModelScope.launch {
            migrateGuestChats(guestChats, uid)
            loadChatsFromServer(uid)
        }
    }

    fun logout() {
        // Signing out drops every chat from memory and then from preferences; nothing is kept for
        // the guest.
        _state.update { it.copy(userEmail = null, userId = "guest", chats = emptyList(), currentChatId = null, messages = emptyList()) }
        prefs.edit().remove("userEmail").remove("userId").apply()
        saveChatsLocal(emptyList())
    }

    // ── Voice call ────────────────────────────────────────────────────────────

    fun startCall() {
        // Resets every call field so nothing from an earlier call shows; CONNECTING lasts only
        // until startListening sets LISTENING.
        _state.update { it.copy(callActive = true, callState = VoiceCallState.CONNECTING, callPartial = "", callAnswer = "", callMuted = false) }
        if (tts == null) tts = TextToSpeech(getApplication()) { }.apply {
            setOnUtteranceProgressListener(StartCallUtteranceListener(this@AidaViewModel))
        }
        startListening()
    }

    fun startListening() {
        // While muted no recognizer is started, and this also blocks interruptAndListen from
        // listening.
        if (_state.value.callMuted) return
        _state.update { it.copy(callState = VoiceCallState.LISTENING, callPartial = "", callLevel = 0f) }
        recognizer?.destroy()
        recognizer = SpeechRecognizer.createSpeechRecognizer(getApplication()).apply {
            setRecognitionListener(callListener)
            // Uses the free-form model with partial results, which fill callPartial while the user
            // speaks.
            startListening(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            )
        }
    }

    /**
     * Shared by every recognizer startListening creates; all callbacks only change state except
     * onResults, which also starts the answer.
     */
    private val callListener = object : RecognitionListener {
        // rmsdB runs from about -2 to 10 dB; the orb takes 0..1.
        override fun onRmsChanged(rmsdB: Float) = _state.update { it.copy(callLevel = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)) }
        override fun onPartialResults(partialResults: Bundle?) {
            // Only the top hypothesis is shown; a bundle without results leaves callPartial
            // unchanged.
            partialResults.firstResult()?.let { p -> _state.update { it.copy(callPartial = p) } }
        }
        override fun onResults(results: Bundle?) {
            // Blank or missing results are ignored, so the call stays in LISTENING.
            val text = results.firstResult()?.takeIf { it.isNotBlank() } ?: return
            // Spoken text joins the same chat history as typed text, opening a new chat if needed.
            val chat = openOrNewChat()
            addMessage(chat, Message(text, MessageType.USER))
            // callPartial keeps the final text so it stays visible during THINKING.
            _state.update { it.copy(callState = VoiceCallState.THINKING, callPartial = text) }
            viewModelScope.launch { handleVoiceUtteranceAnswer(text, chat) }
        }
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onError(error: Int) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    /**
     * Takes the first entry of RESULTS_RECOGNITION, the recognizer's top hypothesis; a null bundle
     * or an empty list gives null.
     */
    private fun Bundle?.firstResult() = this?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()

    fun speak(text: String) {
        // QUEUE_FLUSH drops any speech still playing, and the fixed utterance id is what the
        // progress listener receives. Does nothing before startCall creates the engine.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "aida-answer")
    }

    fun toggleMute() {
        val muted = !_state.value.callMuted
        _state.update { it.copy(callMuted = muted) }
        // Muting destroys the recognizer; unmuting starts a fresh one in LISTENING.
        if (muted) stopRecognizer() else startListening()
    }

    fun interruptAndListen() {
        // Speech stops before listening restarts, so the user can cut an answer short.
        tts?.stop()
        startListening()
    }

    fun endCall() {
        _state.update { it.copy(callActive = false, callState = VoiceCallState.IDLE, callPartial = "", callAnswer = "", callLevel = 0f, callMuted = false) }
        stopRecognizer()
        tts?.stop()
        // Saves the chats the call added; unlike other chat changes, nothing is synced here.
        saveChatsLocal(_state.value.chats)
    }

    private fun stopRecognizer() {
        recognizer?.destroy()
        recognizer = null
    }

    override fun onCleared() {
        // endCall stops the recognizer and speech before shutdown releases the engine.
        endCall()
        tts?.shutdown()
    }
}

/**
 * Writes the seven settings fields under fixed keys, which settingsFromJson reads back by the same
 * names.
 */
private fun settingsToJson(s: Settings) = JSONObject()
    .put("theme", s.theme).put("accent", s.accent).put("lang", s.lang).put("tone", s.tone)
    .put("nickname", s.nickname).put("profession", s.profession).put("about", s.about).toString()

/**
 * The arguments are positional, so their order must match Settings' constructor; org.json's
 * getString throws when a key is missing.
 */
private fun settingsFromJson(json: String) = JSONObject(json).let {
    Settings(it.getString("theme"), it.getString("accent"), it.getString("lang"), it.getString("tone"),
        it.getString("nickname"), it.getString("profession"), it.getString("about"))
}

/**
 * Each message stores its type as the enum name and its image URIs as a JSON array of strings.
 */
private fun chatsToJson(chats: List<Chat>) = JSONArray(chats.map { c ->
    JSONObject().put("id", c.id).put("title", c.title).put("pinned", c.pinned).put("messages", JSONArray(c.messages.map { m ->
        JSONObject().put("text", m.text).put("type", m.type.name).put("imageUris", JSONArray(m.imageUris)).put("timestamp", m.timestamp)
    }))
}).toString()

private fun chatsFromJson(json: String): List<Chat> = JSONArray(json).let { arr ->
    (0 until arr.length()).map { i ->
        val c = arr.getJSONObject(i)
        val ms = c.getJSONArray("messages")
        // Messages go into a mutable list because addMessage and regenerate change it in place;
        // pinned is the last constructor argument.
        Chat(c.getString("id"), c.getString("title"), (0 until ms.length()).mapTo(mutableListOf()) { j ->
            val m = ms.getJSONObject(j)
            val imgs = m.getJSONArray("imageUris")
            // valueOf needs the stored name to match a MessageType constant exactly, so renaming a
            // constant breaks chats that are already saved.
            Message(m.getString("text"), MessageType.valueOf(m.getString("type")), (0 until imgs.length()).map(imgs::getString), m.getLong("timestamp"))
        }, c.getBoolean("pinned"))
    }
}
