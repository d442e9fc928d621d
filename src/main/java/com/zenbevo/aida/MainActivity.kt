/*
 * Hosts the whole UI in one Compose tree: it gets the shared AidaViewModel, collects its state and
 * switches between the sign-in, chat and settings screens through a local screen value. Picked
 * images are held here and passed down to the chat screen, which can add to them or clear them.
 * The theme comes from the stored settings combined with the system dark mode.
 */
package com.zenbevo.aida

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenbevo.aida.ui.AuthScreen
import com.zenbevo.aida.ui.ChatScreen
import com.zenbevo.aida.ui.SettingsScreen
import com.zenbevo.aida.ui.theme.AidaTheme
import com.zenbevo.aida.ui.theme.aidaColors

/** The start: sign-in, chat and settings screens over one AidaViewModel. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // viewModel() scopes the instance to the activity, so the state survives configuration
            // changes.
            val vm: AidaViewModel = viewModel()
            val state by vm.state.collectAsState()
            // The first screen depends on a saved sign-in; remember keeps later changes across
            // recompositions.
            var screen by remember { mutableStateOf(if (state.userEmail != null) Screen.CHAT else Screen.AUTH) }
            var pickedImages by remember { mutableStateOf(emptyList<Uri>()) }
            // New picks are added after those already chosen; a cancelled picker returns an empty
            // list and adds nothing.
            val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { pickedImages = pickedImages + it }
            // A successful sign-in leads on to the chat.
            LaunchedEffect(state.userEmail) { if (state.userEmail != null && screen == Screen.AUTH) screen = Screen.CHAT }
            // Back is intercepted only on the settings screen; on the other screens the system
            // handles it.
            BackHandler(enabled = screen == Screen.SETTINGS) { screen = Screen.CHAT }
            // The resolved colors are passed to each screen, while AidaTheme gets only the theme
            // setting.
            val colors = aidaColors(state.settings.theme, isSystemInDarkTheme())
            AidaTheme(state.settings.theme) {
                when (screen) {
                    Screen.AUTH -> AuthScreen(vm, colors, onGuest = { screen = Screen.CHAT })
                    Screen.CHAT -> ChatScreen(
                        vm, colors,
                        onOpenSettings = { screen = Screen.SETTINGS },
                        pickedImages = pickedImages,
                        onPickImages = { imagePicker.launch("image/*") },
                        onClearImages = { pickedImages = emptyList() },
                    )
                    Screen.SETTINGS -> SettingsScreen(vm, colors, onBack = { screen = Screen.CHAT })
                }
            }
        }
    }
}
