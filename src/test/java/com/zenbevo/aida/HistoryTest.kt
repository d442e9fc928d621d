/*
 * Exercises the chat history in the drawer and its persistence: opening, searching, pinning,
 * renaming and deleting chats, restoring them in a new view model, and syncing them with the
 * ChatBackendStub server once a user signs in. Three helpers wrap steps that repeat: opening a
 * blank chat, long-pressing a history row to pick a menu item, and filling the sign-in form. A
 * guest's chats stay on the device. A signed-in user's sends, renames, pins and deletes are pushed
 * to the server under their user id, and the tests read them back through backend.chatsOf.
 */
package com.zenbevo.aida

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.zenbevo.aida.data.ApiClient
import com.zenbevo.aida.data.Chat
import com.zenbevo.aida.data.Message
import com.zenbevo.aida.data.MessageType
import com.zenbevo.aida.data.Settings
import com.zenbevo.aida.stubs.SignInService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HistoryTest : AppTest() {
    private fun newChat() {
        openDrawer()
        compose.onNodeWithText("Новый чат").performClick()
    }

    private fun chatMenu(title: String, item: String) {
        openDrawer()
        // hasClickAction narrows the match to the history row, since the same title text can also
        // show elsewhere, such as in the open chat's own message bubble.
        compose.onNode(hasText(title) and hasClickAction()).performTouchInput { longClick() }
        compose.onNodeWithText(item).performClick()
    }

    private fun signIn(email: String, password: String) {
        compose.onNodeWithText("E-mail").performTextInput(email)
        compose.onNodeWithText("Пароль").performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
        // Waiting for idle lets the sign-in result settle before the caller checks the screen or
        // the state.
        compose.waitForIdle()
    }

    @Test
    fun newChatEmptiesTheScreenAndAChatOpensFromTheHistory() {
        goOnAsGuest()
        send("Первый")
        newChat()
        compose.onNodeWithText("Чем могу помочь?").assertExists()
        assertNull(state.currentChatId)
        openDrawer()
        // The row opens the stored chat: its answer reappears and currentChatId becomes that
        // chat's id.
        compose.onNodeWithText("Первый").performClick()
        compose.waitForText("Ты написал: «Первый»", substring = true)
        assertEquals(state.chats.single().id, state.currentChatId)
        assertTrue("a guest's chats stay on the device", backend.chatsOf("guest").isEmpty())
    }

    @Test
    fun searchNarrowsTheHistoryAndPinnedChatsComeFirst() {
        goOnAsGuest()
        send("Кошки")
        newChat()
        send("Собаки")
        newChat()
        send("Кошки и собаки")
        chatMenu("Кошки", "Закрепить")
        // Pinned chats come first, and the rest follow newest first, so the last-sent chat comes
        // before the first one.
        assertEquals(listOf("Кошки", "Кошки и собаки", "Собаки"), vm.visibleChats().map { it.title })
        compose.onNodeWithText("✱").assertExists()
        openDrawer()
        // The lowercase query still matches titles that start with a capital, so the search
        // ignores case.
        compose.onNodeWithText("Поиск").performTextInput("кошк")
        compose.onNodeWithText("Собаки").assertDoesNotExist()
        assertEquals(listOf("Кошки", "Кошки и собаки"), vm.visibleChats().map { it.title })
        chatMenu("Кошки", "Открепить")
        // Once unpinned, the first chat drops behind the newer match, and the search still keeps
        // the third chat hidden.
        assertEquals(listOf("Кошки и собаки", "Кошки"), vm.visibleChats().map { it.title })
    }

    @Test
    fun renameTakesTheTrimmedNameAndBlankOrCancelKeepsTheTitle() {
        goOnAsGuest()
        send("Старое")
        chatMenu("Старое", "Переименовать")
        compose.onNode(hasSetTextAction() and hasText("Старое")).performTextReplacement("  Новое  ")
        compose.onNodeWithText("OK").performClick()
        assertEquals("Новое", state.chats.single().title)
        chatMenu("Новое", "Переименовать")
        // A blank name is refused and leaves the title as it was.
        compose.onNode(hasSetTextAction() and hasText("Новое")).performTextReplacement("   ")
        compose.onNodeWithText("OK").performClick()
        chatMenu("Новое", "Переименовать")
        compose.onNode(hasSetTextAction() and hasText("Новое")).performTextReplacement("Другое")
        compose.onNodeWithText("Отмена").performClick()
        assertEquals("Новое", state.chats.single().title)
    }

    @Test
    fun deletingTheOpenChatEmptiesTheScreen() {
        goOnAsGuest()
        send("Удали меня")
        chatMenu("Удали меня", "Удалить")
        compose.onNodeWithText("Удали меня").assertDoesNotExist()
        compose.onNodeWithText("Чем могу помочь?").assertExists()
        assertEquals(emptyList<Chat>(), state.chats)
    }

    @Test
    fun chatsAndSettingsAreThereAfterARestart() {
        goOnAsGuest()
        send("Запомни")
        vm.saveSettings(Settings(theme = "light", nickname = "Ира"))
        // A second AidaViewModel on the same Application reads what the first one stored, and that
        // is how a restart is checked here.
        val restarted = AidaViewModel(compose.activity.application).state.value
        assertEquals(state.chats, restarted.chats)
        assertEquals(state.settings, restarted.settings)
    }

    @Test
    fun signInUploadsGuestChatsAndMergesTheServersOnes() {
        // The account and a chat on the server exist before the app signs in, so the later merge
        // has something to fetch.
        val uid = SignInService.signIn("ira@example.org", "secret")!!
        runBlocking { ApiClient.syncChat(Chat("srv", "С сервера", mutableListOf(Message("Привет", MessageType.USER))), uid) }
        // This is sent through the view model while the sign-in screen is still shown, so no frame
        // drives the typed answer and waitFor has to advance the looper.
        vm.sendMessage("Гостевой")
        waitFor { !state.isGenerating }
        signIn("ira@example.org", "secret")
        compose.waitUntil(10_000) { state.chats.size == 2 }
        // The server ends up with both its own chat and the uploaded guest chat, matched by id.
        assertEquals(setOf("srv", state.chats.first { it.title == "Гостевой" }.id), backend.chatsOf(uid).map { it.getString("id") }.toSet())
        openDrawer()
        compose.onNodeWithText("ira@example.org").assertExists()
        compose.onNodeWithText("В сети").assertExists()
        compose.onNodeWithText("С сервера").assertExists()
    }

    @Test
    fun refusedSignInShowsAnErrorAndStays() {
        // This sign-in is refused, so the error shows, the form stays and no user is set.
        signIn("no-at-sign", "secret")
        compose.onNodeWithText("Неверный e-mail или пароль").assertExists()
        compose.onNodeWithText("Войти").assertExists()
        assertNull(state.userEmail)
    }

    @Test
    fun signedInChangesReachTheBackend() {
        signIn("ira@example.org", "secret")
        send("Синхронно")
        val id = state.currentChatId!!
        fun onServer() = backend.chatsOf(state.userId).single()
        // Two messages on the server means both the question and the finished answer were synced.
        compose.waitUntil(5_000) { backend.chatsOf(state.userId).singleOrNull()?.getJSONArray("messages")?.length() == 2 }
        vm.renameChat(id, "Имя")
        vm.togglePin(id)
        compose.waitUntil(5_000) { onServer().getString("title") == "Имя" && onServer().getBoolean("pinned") }
        vm.deleteChat(id)
        // Deleting the chat on the device removes it from the server as well.
        compose.waitUntil(5_000) { backend.chatsOf(state.userId).isEmpty() }
    }

    @Test
    fun logoutIsOnlyForSignedInUsersAndReturnsToGuestMode() {
        goOnAsGuest()
        openDrawer()
        compose.onNodeWithText("Гость").performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("О приложении"))
        // A guest's settings screen has no logout entry, even when scrolled to its end.
        compose.onNodeWithText("تسجيل الخروج").assertDoesNotExist()
        compose.onNodeWithContentDescription("Назад").performClick()
        vm.login("ira@example.org", "secret")
        send("Моё")
        openDrawer()
        compose.onNodeWithText("ira@example.org").performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("تسجيل الخروج"))
        compose.onNodeWithText("تسجيل الخروج").performClick()
        openDrawer()
        compose.onNodeWithText("Гость").assertExists()
        compose.onNodeWithText("Гостевой режим").assertExists()
        // Logging out drops the signed-in user's chats from the device instead of keeping them as
        // guest chats.
        assertEquals(emptyList<Chat>(), state.chats)
    }
}
