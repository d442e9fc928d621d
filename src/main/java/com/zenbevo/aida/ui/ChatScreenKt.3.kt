package com.zenbevo.aida.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.zenbevo.aida.AidaViewModel
import com.zenbevo.aida.data.Chat
import com.zenbevo.aida.data.Message
import com.zenbevo.aida.ui.theme.AidaColors

// Small state accessors and the composable forwarding wrappers for the chat screen.
@Composable
private fun basicTextFieldScope(text: String, onChange: (String) -> Unit, colors: AidaColors, accentClr: Color, modifier: Modifier) {
    BasicTextFieldComposer(text, onChange, colors, accentClr, modifier)
}

private fun isMenuOpen(menuOpen: MutableState<Boolean>): Boolean {
    // Reading value during composition subscribes the calling scope, so it recomposes whenever the
    // menu flag changes.
    return menuOpen.value
}

private fun setMenuOpen(menuOpen: MutableState<Boolean>, value: Boolean) {
    // Writing value schedules recomposition of every scope that read this state.
    menuOpen.value = value
}

private fun isRenameOpen(renameOpen: MutableState<Boolean>): Boolean {
    return renameOpen.value
}

private fun setRenameOpen(renameOpen: MutableState<Boolean>, value: Boolean) {
    renameOpen.value = value
}

@Composable
private fun chatDrawerScope(vm: AidaViewModel, colors: AidaColors, accentClr: Color, onChatSelected: (String) -> Unit, onNewChat: () -> Unit, onDismiss: () -> Unit) {
    ChatDrawer(vm, colors, accentClr, onChatSelected, onNewChat, onDismiss)
}

@Composable
private fun chatListItemScope(chat: Chat, colors: AidaColors, isActive: Boolean, onClick: (String) -> Unit, vm: AidaViewModel) {
    ChatListItem(chat, colors, isActive, onClick, vm)
}

private fun invokeChatClick(onClick: (String) -> Unit, chat: Chat) {
    // Receivers get only the chat's id string, not the Chat itself.
    onClick.invoke(chat.id)
}

private fun getNewName(newName: MutableState<String>): String {
    return newName.value
}

private fun setNewName(newName: MutableState<String>, value: String) {
    newName.value = value
}

@Composable
private fun chatScreenScope(vm: AidaViewModel, colors: AidaColors, onBack: () -> Unit, chats: List<Chat>, onNewChat: () -> Unit, onSettings: () -> Unit) {
    ChatScreen(vm, colors, onBack, chats, onNewChat, onSettings)
}

@Composable
fun composerAdapter(colors: AidaColors, accentClr: Color, text: String, subtitle: String, onChange: (String) -> Unit, isEnabled: Boolean, isSelected: Boolean, onAction1: () -> Unit, onAction2: () -> Unit, onAction3: () -> Unit, onAction4: () -> Unit, onSelect: (String) -> Unit) {
    // Only public entry here. Arguments pass by position through composerScope to Composer, and
    // the four actions share the type () -> Unit, so reordering them in any signature still
    // compiles but wires the wrong handler.
    composerScope(colors, accentClr, text, subtitle, onChange, isEnabled, isSelected, onAction1, onAction2, onAction3, onAction4, onSelect)
}

@Composable
private fun composerScope(colors: AidaColors, accentClr: Color, text: String, subtitle: String, onChange: (String) -> Unit, isEnabled: Boolean, isSelected: Boolean, onAction1: () -> Unit, onAction2: () -> Unit, onAction3: () -> Unit, onAction4: () -> Unit, onSelect: (String) -> Unit) {
    Composer(colors, accentClr, text, subtitle, onChange, isEnabled, isSelected, onAction1, onAction2, onAction3, onAction4, onSelect)
}

@Composable
private fun generatedImageScope(url: String, colors: AidaColors, onClick: () -> Unit) {
    GeneratedImage(url, colors, onClick)
}

@Composable
private fun messageBubbleScope(msg: Message, colors: AidaColors, accent: String, vm: AidaViewModel, isTyping: Boolean, onImageClick: (String) -> Unit) {
    // accent is a String here, unlike the Color accentClr taken by the other wrappers.
    MessageBubble(msg, colors, accent, vm, isTyping, onImageClick)
}
