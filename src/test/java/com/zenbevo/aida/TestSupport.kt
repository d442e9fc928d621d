/*
 * Shared base for the app tests. AppTest runs MainActivity under Robolectric with native graphics,
 * inside a BackendRule that starts a ChatBackendStub and points ApiClient.BASE_URL at it. The rule
 * chain starts the server before the activity launches and closes it after the activity ends.
 * Tests reach the live AidaViewModel and its current state through getters. Extension helpers wait
 * for text, count the suggestions shown, skip the closed drawer and save screenshots.
 */
package com.zenbevo.aida

import android.graphics.Bitmap
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import com.zenbevo.aida.ui.SUGGESTION_POOL
import com.zenbevo.aida.data.ApiClient
import com.zenbevo.aida.stubs.ChatBackendStub
import java.io.File
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Runs the backend stand-in around a test and points ApiClient at it. */
class BackendRule : ExternalResource() {
    lateinit var backend: ChatBackendStub

    override fun before() {
        // AndroidViewModelFactory keeps the first test's Application in a static field; each test
        // gets a new one from Robolectric, with its own SharedPreferences.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        backend = ChatBackendStub()
        // This is set before the activity exists, so every request in the test goes to this
        // server.
        ApiClient.BASE_URL = backend.url
    }

    override fun after() = backend.close()
}

/** Waits until a node with this text exists; the screen then has it. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) {
    // Polls the semantics tree until a match appears, and throws if timeoutMillis passes first.
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}

/** Nodes on the screen, not in the closed drawer beside it. */
val onScreen = SemanticsMatcher("on screen") { it.boundsInRoot.right > 0f }

/** How many of the start suggestions the screen shows. */
internal fun AndroidComposeTestRule<*, *>.shownSuggestions() =
    SUGGESTION_POOL.filter { onAllNodes(hasText(it.text) and onScreen).fetchSemanticsNodes().isNotEmpty() }

/** Saves what the activity shows to target/screens/NAME.png (needs @GraphicsMode(NATIVE)). */
fun ComponentActivity.saveScreen(name: String) {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File("target/screens").mkdirs()
    // The path is relative to the working directory, and a file with the same name is overwritten.
    File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** MainActivity with the backend stand-in running, and the steps a user takes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    private val backendRule = BackendRule()
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backendRule).around(compose)

    val backend get() = backendRule.backend
    /**
     * ViewModelProvider on the activity returns the instance that activity already holds, so tests
     * act on the same view model as the screen.
     */
    val vm: AidaViewModel get() = ViewModelProvider(compose.activity)[AidaViewModel::class.java]
    /**
     * This is a getter, so each read of state takes the view model's latest value, not a snapshot.
     */
    val state get() = vm.state.value

    fun goOnAsGuest() = compose.onNodeWithText("Продолжить как гость").performClick()

    /** Types text into the composer, sends it and waits until the answer is in the chat. */
    fun send(text: String) {
        compose.onNodeWithText("Спроси Aida AI...").performTextInput(text)
        compose.onNodeWithContentDescription("Отправить").performClick()
        // isGenerating turns false once the answer is complete or the request has failed.
        compose.waitUntil(10_000) { !state.isGenerating }
    }

    /** Waits for work that no frame drives, such as an answer typed out behind another screen. */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Each poll advances the main looper by 50 ms of simulated time, and the wait gives up
        // after 10 s like the other waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    fun openDrawer() {
        compose.onNodeWithContentDescription("Меню").performClick()
        // Waiting for idle lets the drawer finish opening before its rows are used.
        compose.waitForIdle()
    }
}
