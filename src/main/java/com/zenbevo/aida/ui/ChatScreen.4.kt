package com.zenbevo.aida.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenbevo.aida.ui.theme.AidaColors

// Message input field of the chat screen, showing a placeholder while the text is empty.
@Composable
fun BasicTextFieldComposer(
    text: String,
    onTextChange: (String) -> Unit,
    colors: AidaColors,
    accentClr: Color,
    modifier: Modifier = Modifier,
) {
    // The field grows with its content up to six lines. After that it scrolls instead of getting
    // taller.
    androidx.compose.foundation.text.BasicTextField(
        value = text,
        onValueChange = onTextChange,
        modifier = modifier.padding(horizontal = 6.dp, vertical = 10.dp),
        textStyle = TextStyle(
            color = colors.text,
            fontSize = 16.sp,
            lineHeight = 22.sp,
        ),
        maxLines = 6,
        cursorBrush = SolidColor(accentClr),
        decorationBox = { innerTextField ->
            if (text.isEmpty()) {
                // The placeholder uses the same 16sp size as the typed text. It is keyed on the
                // text parameter, so it disappears as soon as the caller passes back a non-empty
                // value. innerTextField must still be called every time.
                Text(
                    text = "Спроси Aida AI...",
                    color = colors.muted,
                    fontSize = 16.sp,
                )
            }
            innerTextField()
        },
    )
}
