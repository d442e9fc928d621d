/*
 * Drives MainActivity from a fresh start along the guest path: the sign-in screen comes first, the
 * guest button leads to the chat greeting with three suggestions, and a typed message comes back
 * echoed by the ChatBackendStub server that AppTest starts. saveScreen writes each screen it
 * reaches to a PNG under target/screens.
 */
package com.zenbevo.aida

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** The start: MainActivity with the backend stand-in; also the README's start command. */
// A phone-sized screen, so that the greeting and long chats fit as on a device.
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest : AppTest() {
    @Test
    fun startsOnSignInThenGuestSeesGreetingAndThreeSuggestions() {
        compose.onNodeWithText("Продолжить как гость").assertExists()
        compose.activity.saveScreen("sign-in")
        compose.onNodeWithText("Продолжить как гость").performClick()
        compose.onNodeWithText("Чем могу помочь?").assertExists()
        assertEquals(3, compose.shownSuggestions().size)
        compose.activity.saveScreen("chat")
    }

    @Test
    fun guestSendsMessageAndGetsTheBackendAnswer() {
        compose.onNodeWithText("Продолжить как гость").performClick()
        compose.onNodeWithText("Спроси Aida AI...").performTextInput("Привет, Aida")
        compose.onNodeWithContentDescription("Отправить").performClick()
        // The answer is typed out over time, so the test polls for a substring instead of
        // asserting at once.
        compose.waitForText("Ты написал: «Привет, Aida»", substring = true)
        compose.activity.saveScreen("answer")
    }
}
