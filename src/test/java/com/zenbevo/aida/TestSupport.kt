package com.zenbevo.aida

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import com.zenbevo.aida.data.ApiClient
import com.zenbevo.aida.stubs.ChatBackendStub
import java.io.File
import org.junit.rules.ExternalResource

/** Runs the backend stand-in around a test and points ApiClient at it. */
class BackendRule : ExternalResource() {
    lateinit var backend: ChatBackendStub

    override fun before() {
        backend = ChatBackendStub()
        ApiClient.BASE_URL = backend.url
    }

    override fun after() = backend.close()
}

/** Waits until a node with this text exists; the screen then has it. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) {
    waitUntil(timeoutMillis) { onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}

/** Saves what the activity shows to target/screens/NAME.png (needs @GraphicsMode(NATIVE)). */
fun ComponentActivity.saveScreen(name: String) {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File("target/screens").mkdirs()
    File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
