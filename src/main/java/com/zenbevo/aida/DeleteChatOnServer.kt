/*
 * Thin suspend wrapper that asks ApiClient to delete one chat for a user.
 */
package com.zenbevo.aida

import com.zenbevo.aida.data.ApiClient

internal suspend fun deleteChatOnServer(chatId: String, uid: String) {
    ApiClient.deleteChat(chatId, uid)
}
