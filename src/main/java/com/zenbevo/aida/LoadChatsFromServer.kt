/*
 * Merges the user's server chats with local ones, caches the result and uploads the chats the
 * server lacks.
 */
package com.zenbevo.aida

import com.zenbevo.aida.data.ApiClient

import kotlinx.coroutines.flow.update

internal suspend fun AidaViewModel.loadChatsFromServer(uid: String) {
    val serverChats = ApiClient.loadUserChats(uid)
    val localNow = _state.value.chats
    val serverIds = serverChats.map { it.id }.toSet()
    val localOnly = localNow.filter { it.id !in serverIds }
    // Server copies win on shared ids, e.g. server [A,B] and local [B,C] give [A,B,C], and only C
    // is uploaded.
    val merged = serverChats + localOnly
    _state.update { it.copy(chats = merged) }
    saveChatsLocal(merged)
    localOnly.forEach { ApiClient.syncChat(it, uid) }
}
