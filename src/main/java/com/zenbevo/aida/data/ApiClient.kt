/*
 * Talks to a chat backend over HTTP through one shared OkHttpClient and turns each reply into app
 * types. Every public function is a suspend function that moves to Dispatchers.IO, builds a
 * request from the current BASE_URL, runs it with a blocking execute, and closes the response with
 * use. Failures never escape: the two send functions return ChatResult.Err, syncChat and
 * deleteChat swallow them, loadUserChats returns an empty list and checkHealth returns false.
 * syncChat and loadUserChats use the same message shape, with role, content and imageUris.
 */
package com.zenbevo.aida.data

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {

    /**
     * Mutable and read each time a request URL is built, so reassigning it redirects every later
     * call; paths are appended with a leading slash.
     */
    var BASE_URL = "https://chat-backend.example"

    /**
     * Shared by all requests: 30 s to connect, 60 s to read or write, and each call blocks its IO
     * thread for up to that long.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Used by both send functions: sendMessage nests it as a JSON object, while
     * sendMessageWithFiles sends its string form as a form field.
     */
    private fun settingsToJson(s: Settings) = JSONObject().apply {
        put("tone", s.tone)
        put("nickname", s.nickname)
        put("profession", s.profession)
        put("about", s.about)
        put("lang", s.lang)
    }

    /** Текстовый запрос */
    suspend fun sendMessage(
        message: String,
        settings: Settings,
        chatId: String,
        userId: String
    ): ChatResult = withContext(Dispatchers.IO) {
        // Network errors, timeouts and a non-JSON reply body all throw, and all end in the same
        // connection error.
        try {
            val body = JSONObject().apply {
                put("message", message)
                put("settings", settingsToJson(settings))
                put("chatId", chatId)
                put("userId", userId)
            }
            val req = Request.Builder()
                .url("$BASE_URL/api/chat")
                .post(body.toString().toRequestBody(JSON))
                .build()

            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string()
                // Success needs a 2xx code and a body; a missing "answer" becomes "", so a body
                // such as {"answer":"  "} is blank and yields the empty-reply error.
                if (resp.isSuccessful && text != null) {
                    val answer = JSONObject(text).optString("answer", "")
                    if (answer.isNotBlank()) ChatResult.Ok(answer)
                    else ChatResult.Err("Пустой ответ от сервера")
                } else {
                    // Any non-2xx reply reports its numeric status in the message, e.g. 502.
                    ChatResult.Err("Сервер недоступен (код ${resp.code})")
                }
            }
        } catch (e: Exception) {
            ChatResult.Err("Не могу подключиться к Aida 😢")
        }
    }

    /** Запрос с файлами */
    suspend fun sendMessageWithFiles(
        message: String,
        settings: Settings,
        chatId: String,
        userId: String,
        files: List<File>
    ): ChatResult = withContext(Dispatchers.IO) {
        try {
            // Sent as multipart/form-data, so settings travel as a JSON string and not as a nested
            // object.
            val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("message", message)
                .addFormDataPart("settings", settingsToJson(settings).toString())
                .addFormDataPart("chatId", chatId)
                .addFormDataPart("userId", userId)

            // The type comes from the lowercased extension, so "Photo.PNG" maps to image/png;
            // other extensions, or none, fall back to image/jpeg. All files share the field name
            // "files", and an empty list sends only the text fields.
            files.forEach { file ->
                val mediaType = when (file.extension.lowercase()) {
                    "png"  -> "image/png"
                    "gif"  -> "image/gif"
                    "webp" -> "image/webp"
                    else   -> "image/jpeg"
                }.toMediaType()
                // The file body is read when the request is written, so a missing file throws
                // inside execute and is caught below.
                multipart.addFormDataPart("files", file.name, file.asRequestBody(mediaType))
            }

            val req = Request.Builder()
                .url("$BASE_URL/api/chat/with-files")
                .post(multipart.build())
                .build()

            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string()
                if (resp.isSuccessful && text != null) {
                    val answer = JSONObject(text).optString("answer", "")
                    if (answer.isNotBlank()) ChatResult.Ok(answer)
                    else ChatResult.Err("Пустой ответ от сервера")
                } else {
                    ChatResult.Err("Сервер недоступен (код ${resp.code})")
                }
            }
        } catch (e: Exception) {
            ChatResult.Err("Не могу подключиться к Aida 😢")
        }
    }

    /** Сохранить чат на сервере */
    suspend fun syncChat(chat: Chat, userId: String) = withContext(Dispatchers.IO) {
        try {
            val messages = JSONArray()
            // Only USER maps to "user" and every other type to "assistant"; imageUris is omitted
            // when empty.
            chat.messages.forEach { m ->
                messages.put(JSONObject().apply {
                    put("role", if (m.type == MessageType.USER) "user" else "assistant")
                    put("content", m.text)
                    if (m.imageUris.isNotEmpty()) put("imageUris", JSONArray(m.imageUris))
                })
            }
            val body = JSONObject().apply {
                put("userId", userId)
                put("title", chat.title)
                put("messages", messages)
                put("pinned", chat.pinned)
            }
            val req = Request.Builder()
                .url("$BASE_URL/api/chat/sync/${chat.id}")
                .post(body.toString().toRequestBody(JSON))
                .build()
            // The reply is closed unread, and its status is never checked.
            client.newCall(req).execute().use { /* ok */ }
        } catch (_: Exception) { /* silent */ }
    }

    /** Удалить чат с сервера */
    suspend fun deleteChat(chatId: String, userId: String) = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$BASE_URL/api/chat/$chatId?userId=$userId")
                .delete()
                .build()
            // A failed or non-2xx delete goes unreported to the caller.
            client.newCall(req).execute().use { /* ok */ }
        } catch (_: Exception) { /* silent */ }
    }

    /** Загрузить все чаты пользователя с сервера */
    suspend fun loadUserChats(userId: String): List<Chat> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$BASE_URL/api/chats/user/$userId")
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: return@withContext emptyList()
                val json = JSONObject(text)
                val arr = json.optJSONArray("chats") ?: return@withContext emptyList()
                (0 until arr.length()).map { i ->
                    val c = arr.getJSONObject(i)
                    // Rebuilds messages in the shape syncChat sends: role "user" becomes USER, any
                    // other role becomes AI, and missing content becomes "".
                    val messages = mutableListOf<Message>()
                    val msgArr = c.optJSONArray("messages")
                    if (msgArr != null) {
                        for (j in 0 until msgArr.length()) {
                            val m = msgArr.getJSONObject(j)
                            val imgs = mutableListOf<String>()
                            val imgArr = m.optJSONArray("imageUris")
                            if (imgArr != null) for (k in 0 until imgArr.length()) imgs.add(imgArr.getString(k))
                            messages.add(Message(
                                text = m.optString("content", ""),
                                type = if (m.optString("role") == "user") MessageType.USER else MessageType.AI,
                                imageUris = imgs
                            ))
                        }
                    }
                    // A missing id becomes "", a missing title gets the default title and a
                    // missing pinned is false; one malformed element throws and turns the whole
                    // result into an empty list.
                    Chat(
                        id = c.optString("id"),
                        title = c.optString("title", "Новый чат"),
                        messages = messages,
                        pinned = c.optBoolean("pinned", false)
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /** Пинг сервера */
    suspend fun checkHealth(): Boolean = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("$BASE_URL/api/health").get().build()
            // True only for a 2xx reply; a connection failure or timeout gives false.
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Exception) { false }
    }
}
