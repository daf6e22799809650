/*
 * Renders an inline form for an admin to create activation codes, shown only while the
 * caller-owned showCreate flag is true. Inputs are held in saveable state and cleaned as they are
 * typed. The create button sends the parsed values to the view model's createActivationCodes and
 * hides the form; cancel only hides it.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.screens.auth.AuthField
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
internal fun ColumnScope.ActivationCodeAdminSection(showCreate: MutableState<Boolean>, tokens: ThemeTokens, viewModel: AppViewModel) {
    // These states are declared outside the showCreate check and use rememberSaveable, so closing
    // and reopening the form keeps the last entries, and they survive configuration changes.
    var createTier by androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf("plus") }
    var createMonths by androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf("1") }
    var createCount by androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf("1") }
    var createNote by androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf("") }
    if (showCreate.value) {
        Panel {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("生成激活码", fontSize = 15.sp, color = tokens.text, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("plus", "pro").forEach { tier ->
                        val selected = createTier == tier
                        // The selected chip gets the accent background and white text; tapping
                        // stores the tier, which recomposes both chips.
                        Box(Modifier.clip(RoundedCornerShape(8.dp)).background(if (selected) tokens.accent else tokens.surface3).clickable { createTier = tier }.padding(horizontal = 16.dp, vertical = 8.dp)) {
                            // Capitalisation is for display only: "plus" shows as "Plus", while
                            // createTier stays lowercase.
                            Text(tier.replaceFirstChar { it.uppercase() }, color = if (selected) Color.White else tokens.text2, fontSize = 13.sp)
                        }
                    }
                }
                // Keeps digits only, at most two, so typing or pasting "1a23" gives "12"; the
                // value is empty or 0 to 99.
                AuthField("calendar", null, createMonths, { createMonths = it.filter { c -> c.isDigit() }.take(2) }, "有效期（月数）", keyboardType = KeyboardType.Number)
                // Same filtering, capped at three digits, so the count is empty or 0 to 999.
                AuthField("hash", null, createCount, { createCount = it.filter { c -> c.isDigit() }.take(3) }, "生成数量", keyboardType = KeyboardType.Number)
                AuthField("tag", null, createNote, { createNote = it.take(60) }, "备注（可选）")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PrimaryBtn("取消", modifier = Modifier.weight(1f), color = tokens.surface3) { showCreate.value = false }
                    PrimaryBtn("生成", modifier = Modifier.weight(1f)) {
                        // Only an empty field falls back to 1, because "0" still parses and is
                        // sent as 0; a note of only spaces is sent as empty.
                        viewModel.createActivationCodes(createTier, createMonths.toIntOrNull() ?: 1, createCount.toIntOrNull() ?: 1, createNote.trim())
                        // Hides the form right after the call, without waiting for any result.
                        showCreate.value = false
                    }
                }
            }
        }
    }
}
