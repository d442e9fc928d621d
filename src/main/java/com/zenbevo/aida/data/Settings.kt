/*
 * Read-only preferences where every field has a default, so Settings() gives the dark, white,
 * auto, friendly setup.
 */
package com.zenbevo.aida.data

data class Settings(
    val theme: String = "dark",
    val accent: String = "white",
    val lang: String = "auto",
    val tone: String = "friendly",
    val nickname: String = "",
    val profession: String = "",
    val about: String = ""
)
