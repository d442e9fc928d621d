package com.zenbevo.aida.data

/** Outcome of a chat request: an answer or an error message. */
sealed class ChatResult {
    /**
     * Sealed, so a when over ChatResult needs no else branch.
     */
    data class Ok(val answer: String) : ChatResult()
    data class Err(val message: String) : ChatResult()
}
