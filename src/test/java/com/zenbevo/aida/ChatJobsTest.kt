/*
 * Covers one chat's life through the UI: sending, the typed-out answer and its action buttons, an
 * unreachable server, suggestions, stopping and regenerating, copying and sharing, markdown
 * rendering and the scroll-down button. Each test starts as a guest and acts on compose nodes
 * found by text or content description. It then checks both the screen and the view model's state,
 * which is read fresh through AppTest.state on every access.
 */
package com.zenbevo.aida

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.zenbevo.aida.data.ApiClient
import com.zenbevo.aida.data.MessageType
import com.zenbevo.aida.stubs.ChatBackendStub
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// A phone-sized screen, so that the greeting and long chats fit as on a device.
@Config(qualifiers = "w411dp-h891dp")
class ChatJobsTest : AppTest() {
    @Test
    fun sentMessageGetsTypedAnswerWithActionsAndNamesTheChat() {
        goOnAsGuest()
        // The padded text is trimmed before it becomes the user message, the echoed answer and the
        // chat title, as the asserts below show.
        send("  Как дела?  ")
        assertEquals(listOf(MessageType.USER, MessageType.AI), state.messages.map { it.type })
        assertTrue(state.messages[1].text.startsWith("Ты написал: «Как дела?»"))
        compose.onNodeWithContentDescription("Заново").assertExists()
        assertEquals(listOf("Как дела?"), state.chats.map { it.title })
        compose.onAllNodesWithText("Как дела?").assertCountEquals(2) // the bubble and the history row
    }

    @Test
    fun unreachableBackendEndsInToastAndComposerStaysUsable() {
        goOnAsGuest()
        // A stub that is closed at once leaves a URL on which nothing listens, so every request
        // from here on fails to connect.
        ApiClient.BASE_URL = ChatBackendStub().apply { close() }.url
        send("Есть кто?")
        compose.waitForIdle()
        assertEquals("Не могу подключиться к Aida 😢", ShadowToast.getTextOfLatestToast())
        // The failure reaches the user only as a toast, and errorMessage is back to null
        // afterwards.
        assertNull(state.errorMessage)
        compose.onNodeWithText("Спроси Aida AI...").performTextInput("Ещё раз")
        compose.onNodeWithContentDescription("Отправить").assertExists()
    }

    @Test
    fun suggestionSendsItsTextAndNewChatDrawsAgain() {
        goOnAsGuest()
        val shown = compose.shownSuggestions().first()
        compose.onNodeWithText(shown.text).performClick()
        // A suggestion tap sends straight away with no composer step, so two messages means the
        // user's message and the answer.
        compose.waitUntil(10_000) { state.messages.size == 2 }
        assertEquals(shown.text, state.messages[0].text)
        openDrawer()
        compose.onNodeWithText("Новый чат").performClick()
        compose.onNodeWithText("Чем могу помочь?").assertExists()
        // Starting a new chat moves suggestionSeed from 0 to 1, and the greeting still shows three
        // suggestions.
        assertEquals(1, state.suggestionSeed)
        assertEquals(3, compose.shownSuggestions().size)
    }

    @Test
    fun stopKeepsWhatWasTypedSoFar() {
        goOnAsGuest()
        // Sixty words make the echoed answer long enough that typing is still under way when Stop
        // is pressed.
        compose.onNodeWithText("Спроси Aida AI...").performTextInput((1..60).joinToString(" ") { "слово$it" })
        compose.onNodeWithContentDescription("Отправить").performClick()
        // Waiting for more than 20 typed characters makes the stop land mid-answer, after the echo
        // has begun but before the tone line at its end.
        compose.waitUntil(10_000) { (state.typingText?.length ?: 0) > 20 }
        compose.onNodeWithContentDescription("Стоп").performClick()
        compose.waitForIdle()
        assertFalse(state.isGenerating)
        val kept = state.messages.last()
        assertEquals(MessageType.AI, kept.type)
        // The kept partial text starts with the echo but has no "Тон:" tail, which the full answer
        // would carry.
        assertTrue(kept.text.startsWith("Ты написал: «слово1") && !kept.text.contains("Тон:"))
    }

    @Test
    fun regenerateDropsTheAnswerAndAsksAgain() {
        goOnAsGuest()
        send("Привет")
        compose.onNodeWithContentDescription("Заново").performClick()
        // Regenerate removes the answer at once, so only the user message is left until the new
        // answer arrives.
        assertEquals(1, state.messages.size)
        compose.waitUntil(10_000) { !state.isGenerating }
        assertEquals(listOf("Привет", state.messages[1].text), state.messages.map { it.text })
        assertTrue(state.messages[1].text.startsWith("Ты написал: «Привет»"))
        // Pressed on the earlier answer while a new one is typed, it asks nothing more.
        compose.onNodeWithText("Спроси Aida AI...").performTextInput((1..60).joinToString(" ") { "слово$it" })
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitUntil(10_000) { (state.typingText?.length ?: 0) > 20 }
        compose.onNodeWithContentDescription("Заново").performClick()
        compose.waitUntil(10_000) { !state.isGenerating }
        // The looper is advanced five seconds so that a second answer, had one been started, would
        // already be in the list when the types are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // time for a second answer to be typed
        assertEquals(listOf(MessageType.USER, MessageType.AI, MessageType.USER, MessageType.AI), state.messages.map { it.type })
    }

    @Test
    fun copyAndShareTakeTheRawTextAndCodeBlocksTheirCode() {
        goOnAsGuest()
        send("Код:\n```kotlin\nval x = 1\n```")
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        compose.onNodeWithContentDescription("Копировать").performClick()
        assertEquals(state.messages[1].text, clipboard.primaryClip!!.getItemAt(0).text.toString())
        compose.onNodeWithContentDescription("Копировать код").performClick()
        assertEquals("val x = 1", clipboard.primaryClip!!.getItemAt(0).text.toString())
        compose.onNodeWithContentDescription("Поделиться").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent in EXTRA_INTENT, and that intent carries the
        // message's raw text.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(state.messages[1].text, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun markdownAnswerShowsEachBlock() {
        goOnAsGuest()
        send("Вот:\n# Заголовок\n- пункт\n2. второй\n```kotlin\nval x = 1\n```\n**жирный** и [ссылка](http://example.org)")
        // "2.  " is the ordered item's number, drawn as its own text with two trailing spaces and
        // kept apart from the item's words.
        listOf("Заголовок", "пункт", "2.  ", "второй", "kotlin", "val x = 1").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        compose.onNodeWithText("жирный и ссылка", substring = true).assertExists()
    }

    @Test
    fun scrollDownButtonBringsTheLastMessageBack() {
        goOnAsGuest()
        send((1..60).joinToString("\n") { "строка $it" })
        // onScreen picks the chat list instead of the drawer's list, and scrolling it to the top
        // is what makes the "Вниз" button appear.
        compose.onNode(hasScrollToIndexAction() and onScreen).performScrollToIndex(0)
        compose.onNodeWithContentDescription("Вниз").performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Вниз").assertDoesNotExist()
    }
}
