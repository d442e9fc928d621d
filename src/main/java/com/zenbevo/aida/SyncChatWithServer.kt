/*
 * Thin suspend wrapper that uploads one chat for the given user id.
 */
package com.zenbevo.aida

import com.zenbevo.aida.data.ApiClient
import com.zenbevo.aida.data.Chat

internal suspend fun syncChatWithServer(chat: Chat, uid: String) {
    ApiClient.syncChat(chat, uid)
}
