// Stand-in for the chat backend that ApiClient calls: a small HTTP server on loopback, on a free
// port. Answers are computed from what was sent, and each user's chats are kept while it runs.
// A renderer is not rebuilt: /api/image gives a plain PNG whose colour comes from the prompt.
package com.zenbevo.aida.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import org.json.JSONArray
import org.json.JSONObject

class ChatBackendStub : AutoCloseable {
    /** uid to chat id to the chat as last synced. */
    private val chats = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/") { ex -> try { respond(ex) } finally { ex.close() } }
        server.start()
    }

    /** The chats that the backend holds for uid, in the form GET /api/chats/user/{uid} gives. */
    fun chatsOf(uid: String): List<JSONObject> = chats[uid]?.values?.toList().orEmpty()

    private fun respond(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val route = ex.requestMethod + " " + path
        val body: Any = when {
            route == "GET /api/health" -> JSONObject().put("status", "ok")
            route == "POST /api/chat" -> JSONObject(ex.requestBody.readBytes().decodeToString()).let {
                answer(it.getString("message"), it.getJSONObject("settings"), emptyList())
            }
            route == "POST /api/chat/with-files" -> multipartAnswer(ex)
            route.startsWith("POST /api/chat/sync/") -> {
                val chat = JSONObject(ex.requestBody.readBytes().decodeToString()).put("id", path.substringAfterLast('/'))
                chats.getOrPut(chat.getString("userId")) { ConcurrentHashMap() }[chat.getString("id")] = chat
                JSONObject().put("ok", true)
            }
            route.startsWith("DELETE /api/chat/") -> {
                chats[query["userId"]]?.remove(path.substringAfterLast('/'))
                JSONObject().put("ok", true)
            }
            route.startsWith("GET /api/chats/user/") -> JSONObject().put("chats", JSONArray(chatsOf(path.substringAfterLast('/'))))
            route == "GET /api/image" -> png(query["prompt"].orEmpty())
            else -> {
                ex.sendResponseHeaders(404, -1)
                return
            }
        }
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (body is ByteArray) "image/png" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** Names the message, tone, nickname and language received, and each file; nothing sent gets "". */
    private fun answer(message: String, settings: JSONObject, files: List<String>): JSONObject {
        if (message.isBlank() && files.isEmpty()) return JSONObject().put("answer", "")
        val text = buildString {
            append("Ты написал: «$message». Тон: ${settings.optString("tone")}, ")
            append("имя: ${settings.optString("nickname")}, язык: ${settings.optString("lang")}.")
            files.forEach { append("\n- $it") }
        }
        return JSONObject().put("answer", text)
    }

    private fun multipartAnswer(ex: HttpExchange): JSONObject {
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val fields = mutableMapOf<String, String>()
        val files = mutableListOf<String>()
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val fileName = Regex("\\bfilename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                if (fileName == null) fields[name] = bytes.decodeToString()
                else files += "$fileName (${part.headers["Content-Type"]}, ${bytes.size} байт)"
            }
        }
        return answer(fields["message"].orEmpty(), JSONObject(fields["settings"] ?: "{}"), files)
    }

    private fun png(prompt: String): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 64, 64, IntArray(64 * 64) { prompt.hashCode() and 0xFFFFFF }, 0, 64)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    override fun close() = server.stop(0)
}
