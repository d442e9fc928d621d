package com.zenbevo.aida.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Предмет стартового предложения. */
internal data class StartSuggestion(val icon: ImageVector, val text: String)
