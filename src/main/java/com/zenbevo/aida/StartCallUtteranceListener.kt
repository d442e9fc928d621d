/*
 * After each text-to-speech utterance ends or fails, it starts listening again, but only while the
 * call is still active.
 */
package com.zenbevo.aida

import android.speech.tts.UtteranceProgressListener

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

internal class StartCallUtteranceListener(
    private val viewModel: AidaViewModel
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) = Unit
    override fun onDone(utteranceId: String?) {
        // The check runs when the coroutine starts, so a call ended meanwhile does not restart
        // listening.
        viewModel.viewModelScope.launch {
            if (viewModel._state.value.callActive) viewModel.startListening()
        }
    }
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        viewModel.viewModelScope.launch {
            if (viewModel._state.value.callActive) viewModel.startListening()
        }
    }
}
