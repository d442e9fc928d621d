/*
 * Robolectric and Compose tests of dictation into the composer and of the voice call. Speech
 * results are injected through the shadow SpeechRecognizer, answers come from the backend, and
 * what was spoken is read from the shadow TextToSpeech. The recognizer and tts getters look up the
 * newest instance on every use. A test that must check an earlier recognizer after the app
 * replaced it therefore keeps that one in a local value. startCall grants the microphone before
 * tapping the call button, and say only makes sense once a call is listening, since it feeds the
 * recognizer that call created.
 */
package com.zenbevo.aida

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenbevo.aida.data.ApiClient
import com.zenbevo.aida.data.MessageType
import com.zenbevo.aida.stubs.ChatBackendStub
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

class VoiceTest : AppTest() {
    /**
     * A getter rather than a stored value, because muting and listening again make the app create
     * a new recognizer; each read follows the latest one.
     */
    private val recognizer get() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /**
     * One hypothesis under the key that a RecognitionListener reads for both final and partial
     * results.
     */
    private fun results(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    private fun startCall() {
        // Granted first so the call button starts the call at once instead of asking for
        // permission, which is the path refusedMicrophoneGivesAToastAndNoCall takes.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        goOnAsGuest()
        compose.onNodeWithContentDescription("Голосовой звонок").performClick()
    }

    /** Says text and waits for the spoken answer; Robolectric's speech ends as soon as it starts. */
    private fun say(text: String) {
        compose.runOnUiThread { recognizer.triggerOnResults(results(text)) }
        // The answer comes from the backend asynchronously, so this step ends only when an AI
        // message is the last one.
        waitFor { state.messages.last().type == MessageType.AI }
    }

    @Test
    fun voiceInputFillsTheComposerAndACancelChangesNothing() {
        goOnAsGuest()
        compose.onNodeWithContentDescription("Голосовой ввод").performClick()
        val asked = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.action)
        // A cancelled result carries no data; the second tap below shows the button still works
        // after it.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(asked, Activity.RESULT_CANCELED, null) }
        compose.onNodeWithContentDescription("Голосовой ввод").performClick()
        val again = shadowOf(compose.activity).nextStartedActivityForResult.intent
        // Two hypotheses, of which only the first is expected in the composer.
        val spoken = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("привет мир", "привет мирр"))
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(again, Activity.RESULT_OK, spoken) }
        compose.onNodeWithText("привет мир").assertExists()
    }

    @Test
    fun refusedMicrophoneGivesAToastAndNoCall() {
        goOnAsGuest()
        compose.onNodeWithContentDescription("Голосовой звонок").performClick()
        // The shadow records this request because RECORD_AUDIO was not granted in this test.
        val request = shadowOf(compose.activity).lastRequestedPermission
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.waitForIdle()
        assertEquals("Нужен доступ к микрофону", ShadowToast.getTextOfLatestToast())
        assertFalse(state.callActive)
    }

    @Test
    fun talkShowsCaptionsAnswersAloudAndListensAgain() {
        startCall()
        compose.onNodeWithText("Слушаю…").assertExists()
        compose.runOnUiThread { recognizer.triggerOnPartialResults(results("как")) }
        compose.onNodeWithText("как").assertExists()
        say("как дела")
        assertEquals(listOf("как дела", state.callAnswer), state.messages.map { it.text })
        assertEquals(state.callAnswer, tts.lastSpokenText)
        // Robolectric's speech ends at once, so the call should go back to listening right after
        // the answer is spoken.
        waitFor { state.callState == VoiceCallState.LISTENING }
    }

    @Test
    fun failedRequestIsAnsweredWithAnApologyAndALateAnswerIsDropped() {
        startCall()
        // A stub closed straight away leaves a port that refuses connections, so the request fails
        // at once.
        ApiClient.BASE_URL = ChatBackendStub().apply { close() }.url
        say("алло")
        assertEquals("Извини, сейчас не получается ответить.", tts.lastSpokenText)
        waitFor { state.callState == VoiceCallState.LISTENING }
        // A backend that hangs up only once the call has ended, so the failure comes late.
        val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        ApiClient.BASE_URL = "http://127.0.0.1:${silent.localPort}"
        // Both steps run in one UI-thread block, so the call ends while the request is still
        // waiting on the silent socket.
        compose.runOnUiThread { recognizer.triggerOnResults(results("ещё раз")); vm.endCall() }
        // Accepting and then closing drops the connection, so the request fails only now, after
        // endCall.
        silent.use { it.accept().close() }
        // Gives the failing request time on its background thread; idle then runs whatever it
        // posted to the main looper.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // No apology was added after the call ended, so the user's words are still the last
        // message.
        assertEquals("ещё раз", state.messages.last().text)
    }

    @Test
    fun muteStopsListeningUntilPressedAgain() {
        startCall()
        // Kept because the getter will return the newer instance after unmuting.
        val first = recognizer
        compose.onNodeWithContentDescription("Выключить микрофон").performClick()
        compose.onNodeWithText("Пауза").assertExists()
        assertTrue(first.isDestroyed)
        compose.onNodeWithContentDescription("Включить микрофон").performClick()
        compose.onNodeWithText("Слушаю…").assertExists()
        // The latest recognizer is not destroyed while first is, which shows that unmuting created
        // a new one.
        assertFalse(recognizer.isDestroyed)
    }

    @Test
    fun tappingTheOrbStopsSpeechAndListensAgain() {
        startCall()
        say("расскажи")
        val listening = recognizer
        // The call screen is a dialog, and its first clickable node is taken as the orb.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
        assertTrue(tts.isStopped)
        assertTrue(listening.isDestroyed)
        assertEquals(VoiceCallState.LISTENING, state.callState)
    }

    @Test
    fun hangUpClosesTheCallAndKeepsItsMessages() {
        startCall()
        say("запомни")
        compose.onNodeWithContentDescription("Завершить звонок").performClick()
        compose.onNodeWithText("Aida").assertDoesNotExist()
        assertTrue(recognizer.isDestroyed)
        assertTrue(tts.isStopped)
        // A fresh view model on the same application still sees one chat holding the question and
        // the answer, so the call's messages outlast the call.
        assertEquals(2, AidaViewModel(compose.activity.application).state.value.chats.single().messages.size)
    }
}
