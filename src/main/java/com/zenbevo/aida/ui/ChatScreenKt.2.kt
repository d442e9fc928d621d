package com.zenbevo.aida.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenbevo.aida.AidaViewModel
import com.zenbevo.aida.ui.theme.AidaColors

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
    val state by vm.state.collectAsState()
    val chats = vm.visibleChats()
    ModalDrawerSheet(
        modifier = Modifier.fillMaxWidth(0.82f),
        drawerContainerColor = colors.surface
    ) {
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
                items(chats) { chat ->
                    val active = chat.id == state.activeChatId
                    // Modifier order matters here. The vertical padding comes first so the 2 dp
                    // gap between rows stays outside the highlight. Clip comes before background
                    // and clickable so both the fill and the ripple get rounded corners.
                    // Horizontal padding comes last, which insets the content while keeping it
                    // inside the click area.
                    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp).height(50.dp).clip(RoundedCornerShape(12.dp)).background(if (active) colors.surface2 else Color.Transparent).clickable { onChatClick(chat.id) }.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Starred chats also get a small leading marker; the star button further
                        // along shows the same state through its tint.
                        if (chat.starred) { Icon(Icons.Default.Bookmark, contentDescription = null, tint = colors.text, modifier = Modifier.size(14.dp)); Spacer(Modifier.width(6.dp)) }
                        // The weight lets a long title shrink and end in an ellipsis, so the two
                        // 34 dp buttons always keep their room.
                        Text(chat.title, color = colors.text, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        // The star and delete buttons take their own taps, so tapping them does
                        // not also open the chat through the row's clickable.
                        IconButton(onClick = { vm.star(chat.id) }, modifier = Modifier.size(34.dp)) { Icon(Icons.Default.Bookmark, contentDescription = "⭐", tint = if (chat.starred) colors.text else colors.muted, modifier = Modifier.size(16.dp)) }
                        IconButton(onClick = { vm.del(chat.id) }, modifier = Modifier.size(34.dp)) { Icon(Icons.Default.Delete, contentDescription = "🗑", tint = colors.muted, modifier = Modifier.size(16.dp)) }
                    }
                }
            }
            HorizontalDivider(color = colors.line)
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
