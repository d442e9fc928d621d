/*
 * Uploads each given guest chat under the user id, one after another.
 */
package com.zenbevo.aida

import com.zenbevo.aida.data.ApiClient
import com.zenbevo.aida.data.Chat

internal suspend fun migrateGuestChats(guestChats: List<Chat>, uid: String) {
    guestChats.forEach { ApiClient.syncChat(it, uid) }
}
