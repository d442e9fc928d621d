/*
 * Renders a settings block of tone chips laid out two per row; tapping a chip writes its value
 * into the shared settings state, and the chip matching the current tone shows as active.
 */
package com.zenbevo.aida.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenbevo.aida.data.Settings
import com.zenbevo.aida.data.TONE_OPTIONS
import com.zenbevo.aida.ui.theme.AidaColors

internal class ToneSettingsItem(
    private val colors: AidaColors,
    private val accentClr: Color,
    private val settingsState: MutableState<Settings>
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingBlock("Стиль и тон ответов", colors) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Two tone chips per row
                TONE_OPTIONS.chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each option splits into the stored tone value and its shown label; with
                        // an odd option count, the last row holds a single chip.
                        row.forEach { (value, label) ->
                            val active = settingsState.value.tone == value
                            ChoiceChip(label, active, accentClr, colors) {
                                // Assigning a new Settings copy is what notifies Compose of the
                                // change.
                                settingsState.value = settingsState.value.copy(tone = value)
                            }
                        }
                    }
                }
            }
        }
    }
}
