/*
 * Draws two animated chat indicators: a row of three pulsing dots and a text block that ends in a
 * blinking cursor. Each composable holds its own infinite transition and shares no state with the
 * other. Alpha is the only animated value, and it is applied on top of colors taken from the
 * supplied theme.
 */
package com.zenbevo.aida.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenbevo.aida.ui.theme.AidaColors

@Composable
fun ThinkingDots(colors: AidaColors) {
    val transition = rememberInfiniteTransition(label = "thinking")
    Row(Modifier.height(24.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Each dot's tween is delayed by index * 180 ms, so the dots start at 0, 180 and 360 ms
        // and the pulse moves from left to right. With Reverse, each dot fades from 0.25 up to 1
        // and back over 600 ms per leg.
        repeat(3) { index ->
            val alpha by transition.animateFloat(
                initialValue = 0.25f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(600, delayMillis = index * 180), RepeatMode.Reverse),
                label = "dot$index"
            )
            // Padding comes before size, so each dot takes up 14 dp across but draws only 8 dp.
            Box(Modifier.padding(horizontal = 3.dp).size(8.dp).clip(CircleShape).background(colors.muted.copy(alpha = alpha)))
        }
    }
}

@Composable
fun TypingText(text: String, colors: AidaColors, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "cursor")
    // The alpha goes from 1 to 0 in 500 ms and then back, which makes one full blink last one
    // second.
    val cursorAlpha by transition.animateFloat(1f, 0f, infiniteRepeatable(tween(500), RepeatMode.Reverse), label = "cursorAlpha")
    Text(
        buildAnnotatedString {
            append(text)
            // The cursor gets its own span, so only the cursor fades while the text itself stays
            // at full colors.text.
            withStyle(SpanStyle(color = colors.text.copy(alpha = cursorAlpha))) { append("\u258c") }
        },
        modifier = modifier,
        color = colors.text,
        fontSize = 15.sp,
        lineHeight = 23.sp
    )
}
