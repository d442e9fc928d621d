/*
 * Shows a voice call as a full-screen dialog. The dialog contains the assistant name, a pulsing
 * orb, a status line, a caption, and mute and end buttons. VoiceCallScreen keeps no state of its
 * own: everything it shows comes from its parameters, and user actions leave only through onEnd,
 * onToggleMute and onTapOrb. PulsingOrb turns callState into an endless pulse with a
 * state-specific speed and size. While listening, it multiplies that pulse by a short smoothed
 * scale driven by level. Muting changes two things: the orb gets a level of zero, and the status
 * reads "Пауза".
 */
package com.zenbevo.aida.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zenbevo.aida.VoiceCallState

/** Полноэкранный оверлей звонка: пульсирующий орб (реагирует на level) + статус + транскрипт + mute/end. */
@Composable
fun VoiceCallScreen(
    callState: VoiceCallState,
    partial: String,
    answer: String,
    level: Float,
    muted: Boolean,
    accentClr: Color,
    onEnd: () -> Unit,
    onToggleMute: () -> Unit,
    onTapOrb: () -> Unit
) {
    // A back press or a tap outside goes to onDismissRequest, which calls onEnd, so dismissing the
    // dialog ends the call just like the red button does. usePlatformDefaultWidth = false lets the
    // content use the full screen width.
    Dialog(onDismissRequest = onEnd, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0xFF07070A)),
            contentAlignment = Alignment.Center
        ) {
            // SpaceBetween pins the name to the top and the button row to the bottom, and the orb
            // block sits in the space between them.
            Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // Имя ассистента
                Text("Aida", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 24.dp))

                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    // When muted, the orb receives 0 for level, so it stops reacting to sound. The
                    // reactive scale inside PulsingOrb only applies in LISTENING anyway.
                    PulsingOrb(callState, if (muted) 0f else level, accentClr, onTapOrb)
                    Spacer48()
                    Text(
                        if (muted) "Пауза" else statusLabel(callState), color = Color.White, fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer16()
                    // LISTENING and THINKING show the partial recognized text, SPEAKING shows the
                    // answer, and CONNECTING and IDLE show no caption.
                    val caption = when (callState) {
                        VoiceCallState.LISTENING, VoiceCallState.THINKING -> partial
                        VoiceCallState.SPEAKING -> answer
                        else -> ""
                    }
                    // A blank caption leaves the Text out of the layout entirely, rather than
                    // drawing an empty line.
                    if (caption.isNotBlank()) {
                        Text(
                            caption, color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
                        )
                    }
                }

                // Нижний ряд: mute + end
                Row(
                    modifier = Modifier.padding(bottom = 24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The mute button is filled with the accent colour while muted. A tap only
                    // calls onToggleMute; the icon and colour change only when the caller passes a
                    // new muted value.
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .clip(CircleShape)
                            .background(if (muted) accentClr else Color.White.copy(alpha = 0.12f))
                            .clickable(onClick = onToggleMute),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            if (muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                            contentDescription = if (muted) "Включить микрофон" else "Выключить микрофон",
                            modifier = Modifier.size(28.dp), tint = Color.White
                        )
                    }
                    Spacer(modifier = Modifier.width(28.dp))
                    // The end button calls onEnd, the same callback that dismissing the dialog
                    // uses.
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFE74C3C))
                            .clickable(onClick = onEnd),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Filled.CallEnd, contentDescription = "Завершить звонок",
                            modifier = Modifier.size(30.dp), tint = Color.White
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PulsingOrb(
    callState: VoiceCallState,
    level: Float,
    accentClr: Color,
    onTap: () -> Unit
) {
    val transition = rememberInfiniteTransition(label = "orb")
    // Because the repeat mode is Reverse, this is the length of one half-cycle in milliseconds.
    // For LISTENING, the orb grows from 1 to 1.12 over 900 ms and shrinks back over another 900
    // ms.
    val duration = when (callState) {
        VoiceCallState.LISTENING -> 900
        VoiceCallState.SPEAKING -> 600
        VoiceCallState.THINKING -> 1500
        else -> 2000
    }
    // The peak pulse size depends on the state: SPEAKING pulses widest, LISTENING less, and every
    // other state only slightly.
    val pulse by transition.animateFloat(
        initialValue = 1f, targetValue = when (callState) {
            VoiceCallState.LISTENING -> 1.12f
            VoiceCallState.SPEAKING -> 1.18f
            else -> 1.06f
        },
        animationSpec = infiniteRepeatable(animation = tween(duration), repeatMode = RepeatMode.Reverse),
        label = "pulse"
    )
    // The halo alpha runs on the same transition and duration as pulse. The halo therefore fades
    // from 0.35 to 0.1 while the orb grows, and brightens again as it shrinks.
    val haloAlpha by transition.animateFloat(
        initialValue = 0.35f, targetValue = 0.1f,
        animationSpec = infiniteRepeatable(animation = tween(duration), repeatMode = RepeatMode.Reverse),
        label = "halo"
    )
    // Реакция на громкость (level) при прослушивании — масштаб орба.
    val reactive by animateFloatAsState(
        targetValue = if (callState == VoiceCallState.LISTENING) 1f + 0.4f * level else 1f,
        animationSpec = tween(120), label = "reactive"
    )
    // The two factors multiply. Example: while listening with level 0.5, reactive heads to 1 + 0.4
    // × 0.5 = 1.2, so at the pulse peak the scale is 1.12 × 1.2 = 1.344. In any other state,
    // reactive is 1 and only the pulse moves the orb.
    val scale = pulse * reactive
    // The halo and the core use the same scale, so the ring around the core grows in proportion.
    // The scale modifier does not change layout size, so a growing orb draws past its box without
    // pushing the status text down. Only the core is clickable.
    Box(contentAlignment = Alignment.Center) {
        // Ореол
        Box(
            modifier = Modifier
                .size(220.dp)
                .scale(scale)
                .clip(CircleShape)
                .background(accentClr.copy(alpha = haloAlpha))
        )
        // Ядро
        Box(
            modifier = Modifier
                .size(150.dp)
                .scale(scale)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        listOf(accentClr, accentClr.copy(alpha = 0.65f))
                    )
                )
                .clickable(onClick = onTap)
        )
    }
}

/**
 * This when has no else branch, so every VoiceCallState value must have a label here. IDLE maps to
 * an empty string.
 */
private fun statusLabel(state: VoiceCallState): String = when (state) {
    VoiceCallState.CONNECTING -> "Соединение…"
    VoiceCallState.LISTENING -> "Слушаю…"
    VoiceCallState.THINKING -> "Думаю…"
    VoiceCallState.SPEAKING -> "Говорю…"
    VoiceCallState.IDLE -> ""
}

/**
 * Each spacer is a fixed square Box. The column centers it, so only its height adds to the gap.
 */
@Composable private fun Spacer48() { Box(modifier = Modifier.size(48.dp)) }
@Composable private fun Spacer16() { Box(modifier = Modifier.size(16.dp)) }
