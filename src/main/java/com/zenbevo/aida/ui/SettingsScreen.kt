/*
 * Builds the settings screen. It collects the view model's state and keeps a local editable copy
 * of the settings, which every block reads and replaces with `copy(...)`. Edits stay in that copy
 * until the save button passes it to `vm.saveSettings` and then calls `onBack`. The accent colour
 * used for chips, cursor and button is derived from the edited copy, so a new accent shows before
 * saving. `SettingBlock`, `ChoiceChip` and `ProfileField` are shared building blocks, and
 * `ChoiceRow` turns value/label pairs into chips.
 */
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
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenbevo.aida.AidaViewModel
import com.zenbevo.aida.ui.theme.AidaColors
import com.zenbevo.aida.ui.theme.effectiveAccent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import com.zenbevo.aida.data.LANG_OPTIONS
import com.zenbevo.aida.data.Settings
import com.zenbevo.aida.ui.theme.accentTextColor

// Settings screen; the last block is only shown when a user e-mail is known.
@Composable
fun SettingsScreen(vm: AidaViewModel, colors: AidaColors, onBack: () -> Unit) {
    // The view model's state is used here for two things: the initial settings and whether the
    // logout block appears.
    val state by vm.state.collectAsState()
    // Local copy of the settings that the blocks below edit.
    val editingState = remember { mutableStateOf(state.settings) }
    // `remember` has no key, so the copy is taken from the first composition only. Later changes
    // to `state.settings` do not overwrite edits in progress.
    val editing by editingState
    // This is derived from the edited accent, not the saved one, so picking an accent recolours
    // the whole screen at once.
    val accentClr = effectiveAccent(editing.accent, colors.isDark)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { settingsAppBarTitle(colors) },
                navigationIcon = { settingsAppBarNavigationIcon(onBack, colors) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.bg),
            )
        },
        containerColor = colors.bg,
    ) { pad ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Each block gets the same `MutableState`, so a change in one block is seen by the
            // others and by the save button.
            item { themeSettingsItem(colors, accentClr, editingState) }
            item { accentSettingsItem(colors, accentClr, editingState) }
            item { languageSettingsItem(colors, accentClr, editingState) }
            item { toneSettingsItem(colors, accentClr, editingState) }
            item { profileSettingsItem(colors, accentClr, editingState) }
            // The save block sits after every editing block and before the about block.
            item { saveSettingsItem(vm, onBack, accentClr, editingState, colors) }
            item { aboutSettingsItem(colors) }
            // This checks the view model's e-mail, not the edited settings, so it updates when the
            // user logs in or out.
            if (state.userEmail != null) item { logoutSettingsItem(vm, onBack) }
        }
    }
}

/**
 * Puts a small bold muted caption above a rounded, bordered card that holds the content.
 */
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
        // The clip comes before the background so the fill follows the rounded corners. The
        // padding comes last, so the 16 dp is inside the border.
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
internal fun ChoiceChip(label: String, selected: Boolean, accentClr: Color, colors: AidaColors, onClick: () -> Unit) {
    // The clip comes before `clickable`, which keeps the ripple inside the rounded shape. The
    // padding comes after it, so the whole padded chip is tappable.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) accentClr else colors.surface)
            .border(1.dp, if (selected) accentClr else colors.line, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // Selected text is black on a dark theme and white on a light one, to contrast with the
        // accent fill.
        Text(
            label,
            color = if (selected) (if (colors.isDark) Color.Black else Color.White) else colors.text,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
internal fun ProfileField(
    label: String,
    value: String,
    colors: AidaColors,
    accentClr: Color,
    multiline: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    onChange: (String) -> Unit,
) {
    // When `multiline` is true, the field allows several lines and starts three lines tall.
    // Otherwise it is a single line. The label is shown only as a placeholder, so it disappears
    // once text is entered.
    TextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(label, color = colors.muted, fontSize = 14.sp) },
        singleLine = !multiline,
        minLines = if (multiline) 3 else 1,
        visualTransformation = visualTransformation,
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

@Composable
private fun settingsAppBarTitle(colors: AidaColors) {
    Text("Настройки", color = colors.text, fontWeight = FontWeight.Bold)
}

@Composable
private fun settingsAppBarNavigationIcon(onBack: () -> Unit, colors: AidaColors) {
    // Leaving through this arrow calls `onBack` without saving, so the local edits are dropped.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = colors.text) }
}

// Chips of one setting in a row; the chosen value is shown selected.
@Composable
private fun ChoiceRow(options: List<Pair<String, String>>, selected: String, accentClr: Color, colors: AidaColors, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected when its value equals `selected`. If no value matches, no chip is
        // highlighted; duplicate values would all be highlighted.
        options.forEach { (value, label) -> ChoiceChip(label, selected == value, accentClr, colors) { onSelect(value) } }
    }
}

// Theme: the values AidaTheme and aidaColors read.
@Composable
private fun themeSettingsItem(colors: AidaColors, accentClr: Color, state: MutableState<Settings>) {
    SettingBlock("Тема", colors) {
        ChoiceRow(listOf("dark" to "Тёмная", "light" to "Светлая", "system" to "Системная"), state.value.theme, accentClr, colors) {
            // The stored value is the first element of the pair, for example `"system"`, not the
            // visible label.
            state.value = state.value.copy(theme = it)
        }
    }
}

@Composable
private fun LazyItemScope.accentSettingsItem(colors: AidaColors, accentClr: Color, state: MutableState<Settings>) {
    with(AccentColorSettingItem(colors, accentClr, state)) { Content() }
}

@Composable
private fun languageSettingsItem(colors: AidaColors, accentClr: Color, state: MutableState<Settings>) {
    SettingBlock("Язык ответов", colors) {
        // The options come from `LANG_OPTIONS`, and the stored string must be one of its values
        // for a chip to show as selected.
        ChoiceRow(LANG_OPTIONS, state.value.lang, accentClr, colors) { state.value = state.value.copy(lang = it) }
    }
}

@Composable
private fun LazyItemScope.toneSettingsItem(colors: AidaColors, accentClr: Color, state: MutableState<Settings>) {
    with(ToneSettingsItem(colors, accentClr, state)) { Content() }
}

@Composable
private fun profileSettingsItem(colors: AidaColors, accentClr: Color, state: MutableState<Settings>) {
    SettingBlock("Профиль", colors) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each field writes the new text straight into the copy on every keystroke; there is
            // no trimming or validation here.
            ProfileField("Никнейм", state.value.nickname, colors, accentClr) { state.value = state.value.copy(nickname = it) }
            ProfileField("Профессия", state.value.profession, colors, accentClr) { state.value = state.value.copy(profession = it) }
            // Only "About me" is multiline; nickname and profession stay single-line.
            ProfileField("О себе", state.value.about, colors, accentClr, multiline = true) { state.value = state.value.copy(about = it) }
        }
    }
}

@Composable
private fun saveSettingsItem(vm: AidaViewModel, onBack: () -> Unit, accentClr: Color, state: MutableState<Settings>, colors: AidaColors) {
    Button(
        onClick = { vm.saveSettings(state.value); onBack() },
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accentClr),
    ) {
        // The label colour is taken from the edited accent and the theme, to match the
        // accent-filled button.
        Text("Сохранить", color = accentTextColor(state.value.accent, colors.isDark), fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun aboutSettingsItem(colors: AidaColors) {
    // This block is static text and does not touch the edited settings.
    SettingBlock("О приложении", colors) { Text("Aida AI", color = colors.text, fontSize = 14.sp) }
}

@Composable
private fun LazyItemScope.logoutSettingsItem(vm: AidaViewModel, onBack: () -> Unit) {
    // Unlike the other blocks, this one gets the view model and `onBack` but not the edited
    // settings.
    with(LogoutButtonItem(vm, onBack)) { Content() }
}
