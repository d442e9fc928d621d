package com.zenbevo.aida.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// AIDA palette.
val DarkBg = Color(0xFF000000)
val DarkSurface = Color(0xFF0D0D0D)
val DarkSurface2 = Color(0xFF1A1A1A)
val DarkText = Color(0xFFF7F8FF)
val DarkMuted = Color(0xFF9E9FA8)
val DarkLine = Color(0x1FFFFFFF)

val LightBg = Color(0xFFF5F6F8)
val LightSurface = Color(0xFFFFFFFF)
val LightSurface2 = Color(0xFFECEEF1)
val LightText = Color(0xFF1A1A1E)
val LightMuted = Color(0xFF6B6B72)
val LightLine = Color(0x1A000000)

/** Raw swatch for the accent name; unknown names (including "white") give white. */
fun accentColor(accent: String): Color = when (accent) {
    "green" -> Color(0xFF4CAF50)
    "blue" -> Color(0xFF4A90D9)
    "red" -> Color(0xFFE74C3C)
    "purple" -> Color(0xFF9B59B6)
    "orange" -> Color(0xFFFF8A2A)
    else -> Color.White
}

/** Accent text colour: a dark swatch on the white accent in dark mode, otherwise white. */
fun accentTextColor(accent: String, isDark: Boolean): Color {
    // Only the white accent needs a contrast swap. Every other swatch always takes white text.
    if (accent != "white") return Color.White
    return if (isDark) Color(0xFF130F12) else Color.White
}

/** Accent color for text/icons — the white accent flips to dark in light mode. */
fun effectiveAccent(accent: String, isDark: Boolean): Color {
    if (accent != "white") return accentColor(accent)
    return if (isDark) Color.White else LightText
}

/**
 * Material 3 colour scheme resolved from the AIDA theme setting: "light" is light,
 * "system" follows the system setting, anything else is dark.
 */
@Composable
fun AidaTheme(themeSetting: String, content: @Composable () -> Unit) {
    // Any unrecognised setting, including an empty string, resolves to dark.
    val dark = when (themeSetting) {
        "light" -> false
        "system" -> isSystemInDarkTheme()
        else -> true
    }
    // Only the background, surface and on-colours are overridden, so other roles keep Material
    // defaults.
    val colorScheme: ColorScheme = if (dark) {
        darkColorScheme(
            background = DarkBg,
            surface = DarkSurface,
            onBackground = DarkText,
            onSurface = DarkText
        )
    } else {
        lightColorScheme(
            background = LightBg,
            surface = LightSurface,
            onBackground = LightText,
            onSurface = LightText
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}

/**
 * The resolved AIDA colour tokens for the current theme setting, as Compose [Color]s.
 */
fun aidaColors(themeSetting: String, systemDark: Boolean): AidaColors {
    // Mirrors the mapping in AidaTheme, but takes systemDark as a parameter because this function
    // is not composable and cannot call isSystemInDarkTheme. Keep both mappings in step, or the
    // Material scheme and these tokens will disagree.
    val dark = when (themeSetting) {
        "light" -> false
        "system" -> systemDark
        else -> true
    }
    return if (dark) {
        // The arguments are positional in field order (bg, surface, surface2, text, muted, line).
        // They are all Color, so a swap still compiles.
        AidaColors(DarkBg, DarkSurface, DarkSurface2, DarkText, DarkMuted, DarkLine, true)
    } else {
        AidaColors(LightBg, LightSurface, LightSurface2, LightText, LightMuted, LightLine, false)
    }
}
