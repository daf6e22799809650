/*
 * Renders a full-width, single-line text input for a location, styled with the theme's text and
 * accent colours.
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
fun EventLocationField(tokens: ThemeTokens, locationState: MutableState<String>) {
    BasicTextField(
        value = locationState.value,
        onValueChange = { locationState.value = it },
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(color = tokens.text, fontSize = 14.sp),
        singleLine = true,
        cursorBrush = SolidColor(tokens.accent),
    )
}
