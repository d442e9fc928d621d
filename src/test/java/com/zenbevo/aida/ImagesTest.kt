/*
 * Tests images in the composer and the chat: attaching a picked picture, generating one from a
 * prompt, and viewing it full screen. The "Добавить" button opens a popup whose clickable items
 * are taken by position. Generation goes through a dialog with a text field and OK or Отмена.
 * Robolectric shadows deliver the picker's result and serve the picked content, so no real gallery
 * is involved.
 */
package com.zenbevo.aida

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.robolectric.shadows.ShadowDialog
import com.zenbevo.aida.data.ApiClient
import com.zenbevo.aida.data.MessageType
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ImagesTest : AppTest() {
    /** "+" then the menu's first (attach) or second (generate) item. */
    private fun plusMenu(item: Int) {
        compose.onNodeWithContentDescription("Добавить").performClick()
        // Only clickable nodes inside the popup count, so indexes 0 and 1 are the menu's items
        // whatever other buttons are on screen.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isPopup()))[item].performClick()
    }

    private fun generate(prompt: String) {
        plusMenu(1)
        compose.onNode(hasSetTextAction() and hasAnyAncestor(androidx.compose.ui.test.isDialog())).performTextInput(prompt)
        compose.onNodeWithText("OK").performClick()
    }

    @Test
    fun pickedImagesAreSentWithTheirTypeAndClearedFromTheComposer() {
        goOnAsGuest()
        val picked = Uri.parse("content://com.example.photos/cat.png")
        // The content resolver serves five bytes for this URI, and the server's echo later reports
        // that size for the image.
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(ByteArray(5)) }
        plusMenu(0)
        val picker = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // The picker result is delivered on the UI thread, the way the activity would receive it.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked)) }
        compose.onNodeWithContentDescription("Выбранное изображение").assertExists()
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitFor { !state.isGenerating }
        compose.onNodeWithContentDescription("Выбранное изображение").assertDoesNotExist()
        assertEquals(listOf(picked.toString()), state.messages[0].imageUris)
        // A sent image is shown as the picture itself, not as a text placeholder.
        assertEquals(0, compose.onAllNodes(hasText("[Изображение]") and onScreen).fetchSemanticsNodes().size)
        // The answer names the upload image_0.jpeg with the 5 bytes registered above, and the
        // message text doubles as the failure message.
        assertTrue(state.messages[1].text, state.messages[1].text.contains("image_0.jpeg (image/jpeg, 5 байт)"))
    }

    @Test
    fun generatedImageIsLoadedFromTheBackendAndBlankOrDismissAddNothing() {
        goOnAsGuest()
        plusMenu(1)
        compose.onNodeWithText("Отмена").performClick()
        // A blank prompt adds no message, just as Cancel does.
        generate("   ")
        assertEquals(0, state.messages.size)
        generate("рыжий кот")
        assertEquals(listOf(MessageType.USER, MessageType.AI), state.messages.map { it.type })
        // The AI message points at the server's image endpoint, with the prompt URL-encoded as a
        // query parameter.
        assertEquals(listOf(ApiClient.BASE_URL + "/api/image?prompt=%D1%80%D1%8B%D0%B6%D0%B8%D0%B9+%D0%BA%D0%BE%D1%82"), state.messages[1].imageUris)
        // The image loads in the background, so waitFor advances the looper until the loading
        // label is gone.
        waitFor { compose.onAllNodes(hasText("Генерирую…")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Не удалось загрузить").assertDoesNotExist()
    }

    @Test
    fun tappedImageOpensFullScreenAndATapOrBackClosesIt() {
        goOnAsGuest()
        generate("море")
        waitFor { compose.onAllNodesWithContentDescription("Изображение").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Изображение").performClick()
        // Tapping the full-screen image closes it, and the second time it is closed with Back on
        // the dialog that shows it.
        compose.onNodeWithContentDescription("Изображение на весь экран").performClick()
        compose.onNodeWithContentDescription("Изображение на весь экран").assertDoesNotExist()
        compose.onNodeWithContentDescription("Изображение").performClick()
        compose.onNodeWithContentDescription("Изображение на весь экран").assertExists()
        compose.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() }
        compose.onNodeWithContentDescription("Изображение на весь экран").assertDoesNotExist()
    }
}
