package com.zenbevo.aida.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Spellcheck
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.TravelExplore

/** Пул стартовых предложений. */
internal val SUGGESTION_POOL = listOf(
    StartSuggestion(Icons.Default.Lightbulb,     "Придумай идею для пет-проекта"),
    StartSuggestion(Icons.Default.Code,          "Объясни, как работает рекурсия"),
    StartSuggestion(Icons.Default.Schedule,      "Помоги составить план на день"),
    StartSuggestion(Icons.Default.Translate,     "Переведи фразу на английский"),
    StartSuggestion(Icons.Default.School,        "Объясни сложную тему простыми словами"),
    StartSuggestion(Icons.Default.Restaurant,    "Предложи рецепт ужина из того, что есть"),
    StartSuggestion(Icons.Default.FitnessCenter, "Составь план тренировок для новичка"),
    StartSuggestion(Icons.Default.Email,         "Помоги написать вежливое письмо"),
    StartSuggestion(Icons.Default.TravelExplore, "Спланируй маршрут путешествия"),
    StartSuggestion(Icons.Default.AutoStories,   "Расскажи интересный факт"),
    StartSuggestion(Icons.Default.Calculate,     "Помоги решить математическую задачу"),
    StartSuggestion(Icons.Default.Psychology,    "Дай совет по продуктивности"),
    StartSuggestion(Icons.Default.MusicNote,     "Посоветуй музыку под настроение"),
    StartSuggestion(Icons.Default.Spellcheck,    "Проверь текст на ошибки"),
    StartSuggestion(Icons.Default.BusinessCenter, "Помоги улучшить резюме"),
    StartSuggestion(Icons.Default.EditNote,       "Напиши короткое поздравление")
)
