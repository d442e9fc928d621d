/*
 * Robolectric tests that run ApiClient against ChatBackendStub, whose answers echo what was sent.
 * Each expected error text or answer can therefore be traced to one branch: an empty answer, an
 * HTTP error status, a refused connection, the media type picked for each file extension, and a
 * chat that is synced, loaded back and deleted.
 */
package com.zenbevo.aida.data

import com.zenbevo.aida.BackendRule
import com.zenbevo.aida.stubs.ChatBackendStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient's branches against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @get:Rule val backend = BackendRule()
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun blankAnswerErrorStatusAndUnreachableBackendGiveErrors() = runBlocking {
        // A blank message with no files makes the stub answer with an empty string, which
        // ApiClient reports as an error.
        assertEquals(ChatResult.Err("Пустой ответ от сервера"), ApiClient.sendMessage(" ", Settings(), "c", "u"))
        // No /api/ context matches a path under /missing, so the stub's server answers 404 to
        // every call, the health check included.
        ApiClient.BASE_URL = backend.backend.url + "/missing"
        assertEquals(ChatResult.Err("Сервер недоступен (код 404)"), ApiClient.sendMessage("hi", Settings(), "c", "u"))
        assertFalse(ApiClient.checkHealth())
        // Closed straight away, so the port refuses connections; loadUserChats then gives an empty
        // list instead of failing.
        ApiClient.BASE_URL = ChatBackendStub().apply { close() }.url
        assertEquals(ChatResult.Err("Не могу подключиться к Aida 😢"), ApiClient.sendMessage("hi", Settings(), "c", "u"))
        assertEquals(emptyList<Chat>(), ApiClient.loadUserChats("u"))
    }

    @Test
    fun eachFileGoesWithTheMediaTypeOfItsExtension() = runBlocking {
        val files = listOf("a.PNG", "b.gif", "c.webp", "d.heic", "e").map { File(dir.root, it).apply { writeBytes(ByteArray(3)) } }
        val answer = (ApiClient.sendMessageWithFiles("", Settings(), "c", "u", files) as ChatResult.Ok).answer
        // The upper-case PNG still maps to image/png, while .heic and a name with no extension
        // fall back to image/jpeg; each entry matches the stub's "name (type, size байт)" line.
        listOf("a.PNG (image/png", "b.gif (image/gif", "c.webp (image/webp", "d.heic (image/jpeg", "e (image/jpeg").forEach {
            assertTrue(it, answer.contains("$it, 3 байт)"))
        }
    }

    @Test
    fun syncedChatLoadsBackWithRolesAndImages() = runBlocking {
        val chat = Chat("c1", "Title", mutableListOf(Message("q", MessageType.USER), Message("a", MessageType.AI, listOf("http://i"))), pinned = true)
        ApiClient.syncChat(chat, "u")
        val loaded = ApiClient.loadUserChats("u").single()
        // Timestamps are set to 0 on both sides, so the round trip is compared on everything else,
        // roles, image URLs and pinned included.
        assertEquals(chat.copy(messages = chat.messages.map { it.copy(timestamp = 0) }.toMutableList()),
            loaded.copy(messages = loaded.messages.map { it.copy(timestamp = 0) }.toMutableList()))
        ApiClient.deleteChat("c1", "u")
        assertEquals(emptyList<Chat>(), ApiClient.loadUserChats("u"))
    }
}
