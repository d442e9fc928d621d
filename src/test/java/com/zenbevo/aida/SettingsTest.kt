/*
 * Checks the settings screen reached from the guest row in the drawer. Unsaved edits are dropped
 * on leaving, and saved ones change the theme, the accent colour and what goes with the next
 * message. Colours are checked by drawing the window's decor view into a bitmap and reading single
 * pixels, which relies on the native graphics mode that AppTest sets.
 */
package com.zenbevo.aida

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.zenbevo.aida.data.Settings
import com.zenbevo.aida.ui.theme.LightBg
import com.zenbevo.aida.ui.theme.accentColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    private fun openSettings() {
        goOnAsGuest()
        openDrawer()
        compose.onNodeWithText("Гость").performClick()
    }

    private fun save() {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Сохранить"))
        compose.onNodeWithText("Сохранить").performClick()
    }

    private fun pixel(x: Int, y: Int): Int {
        val view = compose.activity.window.decorView
        // A full-window ARGB_8888 bitmap is drawn on each call, so the pixel reflects the current
        // frame.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(x, y)
    }

    @Test
    fun arrowAndBackReturnToTheChatAndDropUnsavedEdits() {
        openSettings()
        compose.onNodeWithText("Светлая").performClick()
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Чем могу помочь?").assertExists()
        openDrawer()
        compose.onNodeWithText("Гость").performClick()
        compose.onNodeWithText("English").performClick()
        // The system back path must drop edits the same way the arrow does, leaving the Settings()
        // defaults.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Чем могу помочь?").assertExists()
        assertEquals(Settings(), state.settings)
    }

    @Test
    fun savedLightThemeRecoloursTheApp() {
        openSettings()
        compose.onNodeWithText("Светлая").performClick()
        save()
        compose.onNodeWithText("Чем могу помочь?").assertExists()
        assertEquals("light", state.settings.theme)
        // The point 5 pixels from the left at half height is expected to show the plain
        // background.
        assertEquals(LightBg.toArgb(), pixel(5, compose.activity.window.decorView.height / 2))
    }

    @Test
    fun savedAccentColoursTheSendButton() {
        openSettings()
        // The swatches come after the three theme chips: white, then blue.
        compose.onAllNodes(hasClickAction())[4].performClick()
        save()
        assertEquals("blue", state.settings.accent)
        compose.onNodeWithText("Спроси Aida AI...").performTextInput("Привет")
        val send = compose.onNodeWithContentDescription("Отправить").fetchSemanticsNode().boundsInRoot
        // The point 3 pixels below the send button's top edge, on its centre line, is expected to
        // show the accent fill.
        assertEquals(accentColor("blue").toArgb(), pixel(send.center.x.toInt(), send.top.toInt() + 3))
    }

    @Test
    fun savedLanguageToneAndProfileGoWithTheNextMessage() {
        openSettings()
        compose.onNodeWithText("English").performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Краткий"))
        // "Краткий" is saved as the tone "efficient", and "English" as lang "en", as the assert
        // below shows.
        compose.onNodeWithText("Краткий").performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("О себе"))
        compose.onNodeWithText("Никнейм").performTextInput("Ира")
        compose.onNodeWithText("Профессия").performTextInput("врач")
        compose.onNodeWithText("О себе").performTextInput("люблю горы")
        save()
        assertEquals(Settings(lang = "en", tone = "efficient", nickname = "Ира", profession = "врач", about = "люблю горы"), state.settings)
        send("Кто я?")
        // The server's answer echoes the tone, nickname and language it received, which shows that
        // the saved settings went with the request.
        assertTrue(state.messages[1].text.contains("Тон: efficient, имя: Ира, язык: en."))
        // No Сохранить node is left, so saving returned to the chat.
        assertEquals(0, compose.onAllNodesWithText("Сохранить").fetchSemanticsNodes().size)
    }
}
