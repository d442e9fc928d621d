/*
 * Names the three screens the app can show: auth, chat and settings.
 */
package com.zenbevo.aida

enum class Screen { AUTH, CHAT, SETTINGS }
