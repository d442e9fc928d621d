package com.zenbevo.aida.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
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
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenbevo.aida.AidaViewModel
import com.zenbevo.aida.data.Chat
import com.zenbevo.aida.ui.theme.AidaColors

// One row of the chat list: pin mark, title, long-press menu and rename dialog.
@Composable
fun ChatListItem(
    chat: Chat,
    colors: AidaColors,
    isActive: Boolean,
    onClick: (String) -> Unit,
    vm: AidaViewModel,
) {
    // Open flags are local to this row and are lost if the row leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    var renameOpen by remember { mutableStateOf(false) }
    val haptics = LocalHapticFeedback.current
    // The Box wraps both the row and the menu so the dropdown is anchored to this row.
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (isActive) colors.surface2 else Color.Transparent)
                .combinedClickable(
                    onClick = { onClick(chat.id) },
                    onLongClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        menuOpen = true
                    },
                )
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (chat.pinned) Text("✱", color = colors.muted, fontSize = 13.sp, modifier = Modifier.padding(end = 8.dp))
            // weight(1f) gives the title the width left after the pin mark, and maxLines = 1 keeps
            // every row one line tall.
            Text(chat.title, color = colors.text, fontSize = 14.sp, maxLines = 1, modifier = Modifier.weight(1f))
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }, containerColor = colors.surface2) {
            // The label follows the current pinned state, so the same item pins or unpins.
            DropdownMenuItem(
                text = { Text(if (chat.pinned) "Открепить" else "Закрепить", color = colors.text, fontSize = 14.sp) },
                leadingIcon = { Icon(Icons.Default.PushPin, null, tint = colors.muted, modifier = Modifier.size(20.dp)) },
                onClick = { vm.togglePin(chat.id); menuOpen = false },
            )
            DropdownMenuItem(
                text = { Text("Переименовать", color = colors.text, fontSize = 14.sp) },
                leadingIcon = { Icon(Icons.Default.Edit, null, tint = colors.muted, modifier = Modifier.size(20.dp)) },
                onClick = { menuOpen = false; renameOpen = true },
            )
            // Deletion runs on the first tap, with no confirmation step.
            DropdownMenuItem(
                text = { Text("Удалить", fontSize = 14.sp) },
                leadingIcon = { Icon(Icons.Default.Delete, null, modifier = Modifier.size(20.dp)) },
                onClick = { vm.deleteChat(chat.id); menuOpen = false },
            )
        }
    }
    if (renameOpen) {
        // Remembered inside the if block, so the field is seeded from the current title each time
        // the dialog opens, and unsaved edits are dropped when it closes.
        var newName by remember { mutableStateOf(chat.title) }
        // OK with blank text closes without renaming; otherwise the name is trimmed before it is
        // saved. Cancel and an outside tap both close without saving.
        AlertDialog(
            onDismissRequest = { renameOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    if (newName.isNotBlank()) vm.renameChat(chat.id, newName.trim())
                    renameOpen = false
                }) { Text("OK", color = colors.accent) }
            },
            dismissButton = {
                TextButton(onClick = { renameOpen = false }) { Text("Отмена", color = colors.muted) }
            },
            title = { Text("Переименовать чат", color = colors.text) },
            text = {
                TextField(
                    value = newName, onValueChange = { newName = it },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = colors.text, unfocusedTextColor = colors.text,
                        focusedContainerColor = colors.surface2, unfocusedContainerColor = colors.surface2,
                        focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
            },
            containerColor = colors.surface,
        )
    }
}
