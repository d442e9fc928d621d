package com.zenbevo.aida.ui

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
    var showAttachMenu by remember { mutableStateOf(false) }
    var showImagePrompt by remember { mutableStateOf(false) }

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
                    Icon(
                        Icons.Default.ArrowUpward,
                        "Отправить",
                        Modifier.size(19.dp),
                        accentTextColor(accent, colors.isDark())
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
                }) { }
            },
            dismissButton = {
                TextButton(onClick = {
                    showImagePrompt = false
                }) { }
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
