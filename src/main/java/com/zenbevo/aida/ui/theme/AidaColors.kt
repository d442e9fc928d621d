package com.zenbevo.aida.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Raw AIDA palette tokens for one resolved theme (dark or light).
 */
data class AidaColors(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val text: Color,
    val muted: Color,
    val line: Color,
    val isDark: Boolean
)
