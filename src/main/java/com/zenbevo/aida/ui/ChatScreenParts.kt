/*
 * Builds the chat screen's input bar and navigation drawer, plus thin private wrappers that
 * forward to these and to other chat composables. Composer keeps only its menu and dialog flags
 * and reports every action through callbacks, so the caller owns the text, the picked images and
 * the generating flag. ChatDrawer reads the view model directly: it collects the state, asks for
 * the filtered and sorted chat list and hands clicks back through its callbacks. The wrappers and
 * MutableState accessors add no logic; each passes its arguments straight through in the same
 * order.
 */
package com.zenbevo.aida.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.zenbevo.aida.ui.theme.AidaColors
import com.zenbevo.aida.ui.theme.accentTextColor
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.zenbevo.aida.AidaViewModel
import androidx.compose.runtime.MutableState
import com.zenbevo.aida.data.Chat
import com.zenbevo.aida.data.Message

/**
 * Input text is owned by the caller and flows through `text` and `onTextChange`. Only the menu and
 * dialog visibility live here.
 */
@Composable
fun Composer(
    colors: AidaColors, accentClr: Color, accent: String,
    text: String, onTextChange: (String) -> Unit,
    isGenerating: Boolean,
    hasImages: Boolean,
    onAttach: () -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onVoiceInput: () -> Unit,
    onGenerateImage: (String) -> Unit,
) {
    // Whitespace-only text does not count, but attached images alone are enough to enable sending.
    val canSend = text.isNotBlank() || hasImages
    val kb = LocalSoftwareKeyboardController.current
    val haptic = LocalHapticFeedback.current
    // Both flags are remembered here, so they reset to false whenever Composer leaves composition.
    var showAttachMenu by remember { mutableStateOf(false) }
    var showImagePrompt by remember { mutableStateOf(false) }

    // The outer Box only adds the margin around the rounded row inside it.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        // единый пилюльный контейнер: [+] [поле ввода] [отправить]
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(colors.surface2)
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment =    Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // кнопка ＋ слева
            Box {
                // Tapping only sets the flag; the DropdownMenu below reads it as expanded.
                IconButton(onClick = { showAttachMenu = true }, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.Add, "Добавить", Modifier.size(22.dp), colors.muted)
                }
                // Placing the menu in the same `Box` as the button anchors its popup to the
                // button.
                DropdownMenu(expanded = showAttachMenu, onDismissRequest = { showAttachMenu = false }, containerColor = colors.surface2) {
                    // The menu closes first, so it is already dismissed by the time the attach
                    // flow starts.
                    DropdownMenuItem(
                        text = { },
                        onClick = { showAttachMenu = false; onAttach() },
                        leadingIcon = { Icon(Icons.Default.AttachFile, null, tint = colors.muted) })
                    // Opens the prompt dialog instead of calling a handler, so the prompt is
                    // collected here before onGenerateImage runs.
                    DropdownMenuItem(
                        text = { },
                        onClick = { showAttachMenu = false; showImagePrompt = true },
                        leadingIcon = { Icon(Icons.Default.Image, null, tint = colors.muted) }
                    )
                }
            }

            // `weight(1f)` gives the field all width left after the fixed-size buttons, so long
            // text never pushes the right button out.
            BasicTextFieldComposer(
                text, onTextChange, colors, accentClr,
                Modifier.weight(1f)
            )

            // кнопка справа: стоп / отправить / голос
            Spacer(Modifier.width(4.dp))
            // Branch order matters: while generating, the stop button always wins, even when there
            // is text or an image to send. Sending is only reachable once generation ends.
            when {
                isGenerating -> Box(
                    Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(colors.text)
                        .clickable(onClick = onStop),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Default.Stop, "Стоп", Modifier.size(16.dp), colors.bg) }
                // Reached only when not generating; the send button shows only while canSend
                // holds, and the mic button takes its place otherwise.
                canSend -> Box(
                    Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(
                            accentClr
                        )
                        .clickable {
                            // The haptic fires before `onSend`, and the keyboard is hidden after
                            // it. The controller can be null when no soft keyboard is available,
                            // so `hide` is skipped then.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onSend()
                            kb?.hide()
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The arrow's tint comes from accentTextColor for the accent name, the same
                    // pairing the sign-in button uses for its label.
                    Icon(
                        Icons.Default.ArrowUpward,
                        "Отправить",
                        Modifier.size(19.dp),
                        accentTextColor(accent, colors.isDark)
                    )
                }
                else -> Box(
                    Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(colors.muted.copy(alpha = 0.18f))
                        .clickable(onClick = onVoiceInput),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Default.Mic, "Голосовой ввод", Modifier.size(20.dp), colors.text) }
            }
        }
    }
    // диалог генерации картинки по текстовому описанию
    if (showImagePrompt) {
        // The prompt state is remembered inside the `if`, so it leaves composition when the dialog
        // closes. Each opening starts with an empty prompt instead of the last one.
        var imgPrompt by remember { mutableStateOf("") }
        // Confirm passes a trimmed prompt and only when it is not blank. Both buttons close the
        // dialog, whether or not anything was generated.
        AlertDialog(
            onDismissRequest = { showImagePrompt = false },
            confirmButton = {
                TextButton(onClick = {
                    if (imgPrompt.isNotBlank()) onGenerateImage(imgPrompt.trim())
                    showImagePrompt = false
                }) { Text("OK", color = accentClr) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showImagePrompt = false
                }) { Text("Отмена", color = colors.muted) }
            },
            title = {
                Text("Сгенерировать картинку", color = colors.text)
            },
            text = {
                TextField(
                    imgPrompt,
                    { imgPrompt = it },
                    placeholder = { Text("", color = colors.muted) },
                    shape = RoundedCornerShape(12.dp),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = colors.text, unfocusedTextColor = colors.text,
                        focusedContainerColor = colors.surface2, unfocusedContainerColor = colors.surface2,
                        cursorColor = accentClr,
                        focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent
                    )
                )
            },
            containerColor = colors.surface
        )
    }
}

// The chat drawer: a sheet with its header, new-chat button, search field,
// history list and the account row at the bottom.
@Composable
fun ChatDrawer(
    vm: AidaViewModel,
    colors: AidaColors,
    accentClr: Color,
    onChatClick: (String) -> Unit,
    onNewChat: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // Collecting the state makes the drawer recompose on any state change.
    val state by vm.state.collectAsState()
    // visibleChats reads the current value without subscribing. It is recomputed only because the
    // collected state above triggers recomposition, which is why search and pin changes show at
    // once.
    val chats = vm.visibleChats()
    // The sheet takes 82% of the screen width.
    ModalDrawerSheet(
        modifier = Modifier.fillMaxWidth(0.82f),
        drawerContainerColor = colors.surface
    ) {
        // The column fills the sheet, so the weighted history list below has leftover height to
        // take.
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Text("Aida AI", color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(12.dp))
            // An Int passed to RoundedCornerShape is a percentage, so 50 rounds both ends fully
            // into a pill.
            Button(onClick = onNewChat, modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(50), colors = ButtonDefaults.buttonColors(containerColor = colors.surface2)) {
                Icon(Icons.Default.Add, contentDescription = null, tint = colors.text)
                Spacer(Modifier.width(8.dp))
                Text("Новый чат", color = colors.text, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
            // The text shown always comes from state.searchQuery, so typed text appears only once
            // setSearchQuery has updated the state.
            TextField(
                value = state.searchQuery,
                onValueChange = vm::setSearchQuery,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(50),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = colors.text,
                    unfocusedTextColor = colors.text,
                    focusedContainerColor = colors.surface2,
                    unfocusedContainerColor = colors.surface2,
                    cursorColor = accentClr,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                ),
                placeholder = { Text("Поиск", color = colors.muted) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = colors.muted) },
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))
            Text("История", color = colors.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp, top = 8.dp, bottom = 4.dp))
            // The weight gives the list only the height left over after the header and footer, so
            // the account row stays pinned at the bottom however long the history is.
            LazyColumn(Modifier.weight(1f)) {
                // The active row is the one whose id matches the open chat; each row also gets the
                // view model for its own actions.
                items(chats) { chat -> ChatListItem(chat, colors, chat.id == state.currentChatId, onChatClick, vm) }
            }
            HorizontalDivider(color = colors.line)
            // The whole account row, avatar included, opens settings.
            Row(Modifier.fillMaxWidth().clickable(onClick = onOpenSettings).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(40.dp).clip(CircleShape).background(colors.surface2), contentAlignment = Alignment.Center) { Icon(Icons.Default.Person, contentDescription = null, tint = colors.text) }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // A null userEmail means guest mode, and both lines below switch on that same
                    // check.
                    Text(state.userEmail ?: "Гость", color = colors.text, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text(if (state.userEmail != null) "В сети" else "Гостевой режим", color = colors.muted, fontSize = 12.sp)
                }
                Icon(Icons.Default.Settings, contentDescription = "Настройки", tint = colors.muted)
            }
        }
    }
}

// Small state accessors and the composable forwarding wrappers for the chat screen.
@Composable
private fun basicTextFieldScope(text: String, onChange: (String) -> Unit, colors: AidaColors, accentClr: Color, modifier: Modifier) {
    // Passes the same arguments in the same order as BasicTextFieldComposer.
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

/**
 * The same read as isMenuOpen, for the rename flag; reading it during composition subscribes the
 * caller in the same way.
 */
private fun isRenameOpen(renameOpen: MutableState<Boolean>): Boolean {
    return renameOpen.value
}

/**
 * Writes the rename flag, which schedules recomposition of its readers just as setMenuOpen does.
 */
private fun setRenameOpen(renameOpen: MutableState<Boolean>, value: Boolean) {
    renameOpen.value = value
}

@Composable
private fun chatDrawerScope(vm: AidaViewModel, colors: AidaColors, accentClr: Color, onChatClick: (String) -> Unit, onNewChat: () -> Unit, onOpenSettings: () -> Unit) {
    // The callbacks pass by position, and onNewChat and onOpenSettings share the type () -> Unit,
    // so swapping them in either signature still compiles.
    ChatDrawer(vm, colors, accentClr, onChatClick, onNewChat, onOpenSettings)
}

@Composable
private fun chatListItemScope(chat: Chat, colors: AidaColors, isActive: Boolean, onClick: (String) -> Unit, vm: AidaViewModel) {
    // Keeps ChatListItem's order: chat, colors, isActive, onClick, vm.
    ChatListItem(chat, colors, isActive, onClick, vm)
}

private fun invokeChatClick(onClick: (String) -> Unit, chat: Chat) {
    // Receivers get only the chat's id string, not the Chat itself.
    onClick.invoke(chat.id)
}

/**
 * Returns the name currently held; a read during composition subscribes the caller to later
 * changes.
 */
private fun getNewName(newName: MutableState<String>): String {
    return newName.value
}

/**
 * Replaces the held name, and its readers recompose with the new value.
 */
private fun setNewName(newName: MutableState<String>, value: String) {
    newName.value = value
}

@Composable
private fun chatScreenScope(vm: AidaViewModel, colors: AidaColors, onOpenSettings: () -> Unit, pickedImages: List<Uri>, onPickImages: () -> Unit, onClearImages: () -> Unit) {
    // onPickImages and onClearImages are both () -> Unit, so their positions must match
    // ChatScreen's parameters exactly.
    ChatScreen(vm, colors, onOpenSettings, pickedImages, onPickImages, onClearImages)
}

@Composable
fun composerAdapter(colors: AidaColors, accentClr: Color, accent: String, text: String, onTextChange: (String) -> Unit, isGenerating: Boolean, hasImages: Boolean, onAttach: () -> Unit, onSend: () -> Unit, onStop: () -> Unit, onVoiceInput: () -> Unit, onGenerateImage: (String) -> Unit) {
    // Only public entry here. Arguments pass by position through composerScope to Composer, and
    // the four actions share the type () -> Unit, so reordering them in any signature still
    // compiles but wires the wrong handler.
    composerScope(colors, accentClr, accent, text, onTextChange, isGenerating, hasImages, onAttach, onSend, onStop, onVoiceInput, onGenerateImage)
}

@Composable
private fun composerScope(colors: AidaColors, accentClr: Color, accent: String, text: String, onTextChange: (String) -> Unit, isGenerating: Boolean, hasImages: Boolean, onAttach: () -> Unit, onSend: () -> Unit, onStop: () -> Unit, onVoiceInput: () -> Unit, onGenerateImage: (String) -> Unit) {
    // The private step composerAdapter goes through; it mirrors Composer's parameter list one for
    // one.
    Composer(colors, accentClr, accent, text, onTextChange, isGenerating, hasImages, onAttach, onSend, onStop, onVoiceInput, onGenerateImage)
}

@Composable
private fun generatedImageScope(url: String, colors: AidaColors, onClick: () -> Unit) {
    // Forwards the image URL and its click action unchanged.
    GeneratedImage(url, colors, onClick)
}

@Composable
private fun messageBubbleScope(msg: Message, colors: AidaColors, accent: String, vm: AidaViewModel, isTyping: Boolean, onImageClick: (String) -> Unit) {
    // accent is a String here, unlike the Color accentClr taken by the other wrappers.
    MessageBubble(msg, colors, accent, vm, isTyping, onImageClick)
}
