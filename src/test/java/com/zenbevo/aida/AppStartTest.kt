package com.zenbevo.aida

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenbevo.aida.ui.SUGGESTION_POOL
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity with the backend stand-in; also the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    private val backend = BackendRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun startsOnSignInThenGuestSeesGreetingAndThreeSuggestions() {
        compose.onNodeWithText("Продолжить как гость").assertExists()
        compose.activity.saveScreen("sign-in")
        compose.onNodeWithText("Продолжить как гость").performClick()
        compose.onNodeWithText("Чем могу помочь?").assertExists()
        val shown = SUGGESTION_POOL.count { compose.onAllNodesWithText(it.text).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(3, shown)
        compose.activity.saveScreen("chat")
    }

    @Test
    fun guestSendsMessageAndGetsTheBackendAnswer() {
        compose.onNodeWithText("Продолжить как гость").performClick()
        compose.onNodeWithText("Спроси Aida AI...").performTextInput("Привет, Aida")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitForText("Ты написал: «Привет, Aida»", substring = true)
        compose.activity.saveScreen("answer")
    }
}
