/*
 * Option lists that pair a stored value with the label shown for it.
 */
package com.zenbevo.aida.data

/** Option pairs are (value, label). */
val TONE_OPTIONS = listOf(
    "friendly" to "Дружелюбный",
    "professional" to "Профессиональный",
    "honest" to "Честный",
    "quirky" to "Креативный",
    "efficient" to "Краткий",
    "cynical" to "Циничный"
)

/**
 * The Settings default lang, "auto", is the first value here.
 */
val LANG_OPTIONS = listOf(
    "auto" to "Авто", "ru" to "Русский", "en" to "English"
)

/**
 * The Settings default accent, "white", is the first value here, as "friendly" is for tones.
 */
val ACCENT_OPTIONS = listOf(
    "white" to "По умолчанию", "blue" to "Синий", "green" to "Зелёный",
    "purple" to "Фиолетовый", "orange" to "Оранжевый", "red" to "Красный"
)
