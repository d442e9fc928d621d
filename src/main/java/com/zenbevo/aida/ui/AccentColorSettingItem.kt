/*
 * Draws one round swatch for each ACCENT_OPTIONS entry inside a titled settings block and lets the
 * user pick one as the accent. Tapping a swatch stores its key in the shared Settings state.
 * Because composition reads that state, the change redraws every swatch: the chosen one gets a 3
 * dp accentClr border and a check mark, and the others get a 1 dp border in colors.line.
 */
package com.zenbevo.aida.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenbevo.aida.data.ACCENT_OPTIONS
import com.zenbevo.aida.data.Settings
import com.zenbevo.aida.ui.theme.AidaColors
import com.zenbevo.aida.ui.theme.LightText
import com.zenbevo.aida.ui.theme.accentColor

/**
 * accentClr is used only for the border of the selected swatch, and state is both read and
 * replaced here.
 */
internal class AccentColorSettingItem(
    private val colors:    AidaColors,
    private val accentClr: Color,
    private val state:     MutableState<Settings>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingBlock(title = "Акцентный цвет", colors = colors) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment     = Alignment.Top,
            ) {
                // Only the key of each pair is used, and it is compared as-is with
                // Settings.accent.
                ACCENT_OPTIONS.forEach { (key, _) ->
                    val clr = if (key == "white") {
                        if (colors.isDark) Color.White else LightText
                    } else {
                        accentColor(key)
                    }
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(clr)
                            .border(
                                width = if (state.value.accent == key) 3.dp else 1.dp,
                                color = if (state.value.accent == key) accentClr else colors.line,
                                shape = CircleShape,
                            )
                            .clickable { state.value = state.value.copy(accent = key) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // If Settings.accent matches no key, no swatch shows the check.
                        if (state.value.accent == key) {
                            // The tint is chosen to contrast with the swatch: "white" on a light
                            // theme gives White over LightText, "white" on a dark theme gives
                            // Black over White, and every other key gives White.
                            val iconTint = when {
                                key == "white" && !colors.isDark -> Color.White
                                key == "white"                   -> Color.Black
                                else                              -> Color.White
                            }
                            Icon(
                                imageVector        = Icons.Default.Check,
                                contentDescription = null,
                                modifier           = Modifier.size(20.dp),
                                tint               = iconTint,
                            )
                        }
                    }
                }
            }
        }
    }
}
