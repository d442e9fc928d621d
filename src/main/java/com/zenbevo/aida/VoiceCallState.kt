package com.zenbevo.aida

/** Live voice-call phase. */
enum class VoiceCallState { IDLE, CONNECTING, LISTENING, THINKING, SPEAKING }
