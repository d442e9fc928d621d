/*
 * Shows the sign-in form, where the e-mail and password live only in this composable and reach the
 * view model's login when the button is pressed. A failed sign-in shows through the shared
 * errorMessage in the state. A success sets userEmail, which MainActivity reacts to by moving to
 * the chat screen.
 */
package com.zenbevo.aida.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenbevo.aida.AidaViewModel
import com.zenbevo.aida.ui.theme.AidaColors
import com.zenbevo.aida.ui.theme.accentTextColor
import com.zenbevo.aida.ui.theme.effectiveAccent

// Sign-in screen: e-mail and password, or going on as a guest.
@Composable
fun AuthScreen(vm: AidaViewModel, colors: AidaColors, onGuest: () -> Unit) {
    val state by vm.state.collectAsState()
    // Both fields live only in composition, so the typed values are lost if the screen leaves
    // composition.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // This accent colors the fields and the button, and accentTextColor picks the button label's
    // color for the same accent.
    val accentClr = effectiveAccent(state.settings.accent, colors.isDark)
    Column(
        Modifier.fillMaxSize().background(colors.bg).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Aida AI", color = colors.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        ProfileField("E-mail", email, colors, accentClr) { email = it }
        ProfileField("Пароль", password, colors, accentClr, visualTransformation = PasswordVisualTransformation()) { password = it }
        // Shown while the state holds any error, including one set by another screen that was not
        // cleared.
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        Button(
            onClick = { vm.login(email, password) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accentClr),
        ) { Text("Войти", color = accentTextColor(state.settings.accent, colors.isDark), fontWeight = FontWeight.Bold) }
        // Clearing first stops a failed sign-in's message from staying in the state after going on
        // as a guest.
        TextButton(onClick = { vm.clearError(); onGuest() }) { Text("Продолжить как гость", color = colors.muted) }
    }
}
