/*
 * Renders a full-width outlined button as one item of a lazy list. Pressing it calls the view
 * model's logout and then the supplied onBack callback, in that order.
 */
package com.zenbevo.aida.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenbevo.aida.AidaViewModel
import com.zenbevo.aida.R

/**
 * Top-level and public, so other code can reuse this family; it wraps the single bundled cairo
 * font resource.
 */
val Cairo = FontFamily(Font(R.font.cairo))

internal class LogoutButtonItem(
    private val vm: AidaViewModel,
    private val onBack: () -> Unit
) {
    // Being an extension on LazyItemScope, this can only be called inside a lazy list's item
    // block.
    @Composable
    fun LazyItemScope.Content() {
        // Logout is requested before onBack runs, so the view model gets the call before
        // navigation leaves.
        OutlinedButton(
            onClick = {
                vm.logout()
                onBack()
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            // Tinted with the theme's error color to mark the action as destructive.
            Text(
                text = "تسجيل الخروج",
                fontFamily = Cairo, fontWeight = FontWeight.Medium,
                fontSize = 15.sp, color = MaterialTheme.colorScheme.error
            )
        }
    }
}
