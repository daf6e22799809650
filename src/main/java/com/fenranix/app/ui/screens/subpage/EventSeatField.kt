/*
 * Renders a full-width, single-line text input for a seat, using the theme's text colour for the
 * typed glyphs and its accent colour for the cursor.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
fun EventSeatField(tokens: ThemeTokens, seatState: MutableState<String>) {
    BasicTextField(
        value = seatState.value,
        onValueChange = { seatState.value = it },
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(color = tokens.text, fontSize = 14.sp),
        singleLine = true,
        cursorBrush = SolidColor(tokens.accent),
    )
}
