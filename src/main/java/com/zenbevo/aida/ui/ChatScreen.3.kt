package com.zenbevo.aida.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.zenbevo.aida.AidaViewModel
import com.zenbevo.aida.R
import com.zenbevo.aida.data.MessageType
import com.zenbevo.aida.ui.theme.AidaColors
import com.zenbevo.aida.ui.theme.effectiveAccent

// ══════════════════════════════════════════════════════════════════════
//  MESSAGE BUBBLE
// ══════════════════════════════════════════════════════════════════════

// Lays out one chat message: a user bubble with images and text, or an assistant row
// with an avatar, images, text or typing state, and an action row with a timestamp.
@Composable
fun MessageBubble(
    msg: com.zenbevo.aida.data.Message,
    colors: AidaColors,
    accent: String,
    vm: AidaViewModel,
    isTyping: Boolean = false,
    onImageClick: (String) -> Unit = {},
) {
    // Every type other than USER takes the assistant layout below.
    val isUser = msg.type == MessageType.USER
    val accentColor = effectiveAccent(accent, colors.isDark)

    if (isUser) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The 300dp cap keeps long user messages from spanning the full width. The End
            // arrangement of the outer row pushes the column to the right edge.
            Column(
                modifier = Modifier.widthIn(max = 300.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                if (msg.imageUris.isNotEmpty()) {
                    // The 6dp bottom padding comes after clip and clickable, so the gap lies
                    // inside the rounded, tappable area of each image.
                    msg.imageUris.forEach { uriStr ->
                        Image(
                            painter = rememberAsyncImagePainter(Uri.parse(uriStr)),
                            contentDescription = null,
                            modifier = Modifier
                                .sizeIn(maxWidth = 240.dp, maxHeight = 240.dp)
                                .clip(RoundedCornerShape(18.dp))
                                .clickable { onImageClick(uriStr) }
                                .padding(bottom = 6.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                // A text equal to this literal gets no bubble, so only the images and the time are
                // shown.
                if (msg.text.isNotBlank() && msg.text != "[Изображение]") {
                    // In the dark theme the bubble uses surface2. In the light theme it uses a
                    // fixed grey.
                    val bubbleBg = if (colors.isDark) colors.surface2 else Color(0xFFE9E9EB)
                    Box(
                        modifier = Modifier
                            .background(bubbleBg, RoundedCornerShape(22.dp))
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                    ) {
                        Text(text = msg.text, color = colors.text, fontSize = 15.sp, lineHeight = 22.sp)
                    }
                }
                // The time is drawn even when the message has neither shown text nor images.
                Text(
                    text = formatTime(msg.timestamp),
                    color = colors.muted,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 2.dp, end = 4.dp),
                )
            }
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                Box(
                    modifier = Modifier.size(28.dp).clip(CircleShape).background(colors.surface2),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(R.drawable.aida),
                        contentDescription = "Aida",
                        modifier = Modifier.size(28.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                }
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives this column the width left after the 28dp avatar and the 10dp
                // spacer.
                Column(
                    modifier = Modifier.weight(1f).padding(top = 3.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (msg.imageUris.isNotEmpty()) {
                        msg.imageUris.forEach { url ->
                            GeneratedImage(url, colors, onClick = { onImageClick(url) })
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                    when {
                        // Order matters here. Empty text while typing shows the dots, and partial
                        // text shows TypingText. Markdown and selection apply only once typing has
                        // ended, and blank final text shows nothing.
                        isTyping && msg.text.isEmpty() -> ThinkingDots(colors)
                        isTyping -> TypingText(text = msg.text, colors = colors)
                        else -> if (msg.text.isNotBlank()) {
                            SelectionContainer {
                                MarkdownText(text = msg.text, colors = colors)
                            }
                        }
                    }
                }
            }
            // action icons row — only after complete (not during typing)
            if (!isTyping) {
                // These locals are read here because onClick lambdas are not composable and cannot
                // read them.
                val clipboard = LocalClipboardManager.current
                val ctx = LocalContext.current
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.padding(start = 38.dp, top = 2.dp),
                ) {
                    // This copies the raw message text, not the rendered markdown.
                    IconButton(onClick = {
                        clipboard.setText(AnnotatedString(msg.text))
                    }, modifier = Modifier.size(34.dp)) {
                        Icon(Icons.Default.ContentCopy, contentDescription = "Копировать", modifier = Modifier.size(16.dp), tint = colors.muted)
                    }
                    // regenerate() takes no message, so this button runs the same call from every
                    // assistant row.
                    IconButton(onClick = { vm.regenerate() }, modifier = Modifier.size(34.dp)) {
                        Icon(Icons.Default.Refresh, contentDescription = "Заново", modifier = Modifier.size(17.dp), tint = colors.muted)
                    }
                    IconButton(onClick = {
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, msg.text)
                        }
                        ctx.startActivity(Intent.createChooser(intent, "Поделиться"))
                    }, modifier = Modifier.size(34.dp)) {
                        Icon(Icons.Default.Share, contentDescription = "Поделиться", modifier = Modifier.size(16.dp), tint = colors.muted)
                    }
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = formatTime(msg.timestamp),
                        color = colors.muted,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}
