/*
 * Renders a full-width, single-line text input for a teacher, with its text held in a state object
 * that the caller creates and reads.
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
fun EventTeacherField(tokens: ThemeTokens, teacherState: MutableState<String>) {
    BasicTextField(
        value = teacherState.value,
        onValueChange = { teacherState.value = it },
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(color = tokens.text, fontSize = 14.sp),
        singleLine = true,
        cursorBrush = SolidColor(tokens.accent),
    )
}
