package com.zenbevo.aida.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenbevo.aida.AidaViewModel
import com.zenbevo.aida.ui.theme.AidaColors
import com.zenbevo.aida.ui.theme.effectiveAccent

// Settings screen; the last block is only shown when a user e-mail is known.
@Composable
fun SettingsScreen(vm: AidaViewModel, colors: AidaColors, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    // Local copy of the settings that the blocks below edit.
    val editingState = remember { mutableStateOf(state.settings) }
    // remember has no key, so this copy is seeded from state.settings on first composition only;
    // later changes to vm state do not overwrite unsaved edits.
    val editing by editingState
    // Taken from the edited settings, not from vm state, so a changed accent recolours the screen
    // before anything is saved.
    val accentClr = effectiveAccent(editing.accent, colors.isDark())
    val bg = colors.bg

    Scaffold(
        topBar = {
            TopAppBar(
                title = { settingsAppBarTitle(colors) },
                navigationIcon = { settingsAppBarNavigationIcon(onBack, colors) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.bg),
            )
        },
        containerColor = bg,
    ) { pad ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Every block gets the same editingState, so an edit in one block shows in all the
            // others.
            item { settingsItem1(colors, accentClr, editingState) }
            item { settingsItem2(colors, accentClr, editingState) }
            item { settingsItem3(colors, accentClr, editingState) }
            item { settingsItem4(colors, accentClr, editingState) }
            item { settingsItem5(colors, accentClr, editingState) }
            item { settingsItem6(vm, onBack, accentClr, editingState, colors) }
            item { settingsItem7(colors) }
            if (state.userEmail != null) item { settingsItem8(vm, onBack) }
        }
    }
}

@Composable
internal fun SettingBlock(title: String, colors: AidaColors, content: @Composable () -> Unit) {
    Column {
        Text(
            text = title,
            modifier = Modifier.padding(bottom = 10.dp),
            color = colors.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        // clip comes before background, so the fill takes the 14.dp corners. The border uses the
        // same shape, and the padding comes after it to inset the content.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(colors.surface2)
                .border(1.dp, colors.line, RoundedCornerShape(14.dp))
                .padding(16.dp),
        ) { content() }
    }
}

@Composable
private fun ChoiceChip(label: String, selected: Boolean, accentClr: Color, colors: AidaColors, onClick: () -> Unit) {
    // clickable comes after clip, so the ripple stays inside the rounded shape. padding comes
    // last, so the padded area can be tapped too.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) accentClr else colors.surface)
            .border(1.dp, if (selected) accentClr else colors.line, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // A selected chip sits on the accent fill, so its label becomes black in dark theme and
        // white in light theme instead of colors.text.
        Text(
            label,
            color = if (selected) (if (colors.isDark()) Color.Black else Color.White) else colors.text,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
private fun ProfileField(
    label: String,
    value: String,
    colors: AidaColors,
    accentClr: Color,
    multiline: Boolean = false,
    onChange: (String) -> Unit,
) {
    // Both indicator colours are transparent, so only the rounded container marks the field. In
    // multiline mode the field starts at 3 lines and may wrap.
    TextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(label, color = colors.muted, fontSize = 14.sp) },
        singleLine = !multiline,
        minLines = if (multiline) 3 else 1,
        shape = RoundedCornerShape(10.dp),
        colors = TextFieldDefaults.colors(
            focusedTextColor = colors.text,
            unfocusedTextColor = colors.text,
            focusedContainerColor = colors.surface,
            unfocusedContainerColor = colors.surface,
            cursorColor = accentClr,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}
