/*
 * Shows the GPA of a grade list as bold accent text with two decimals, so 3.456 reads "GPA 3.46".
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.Grade
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
internal fun GpaLabel(list: List<Grade>, tokens: ThemeTokens) {
    val value = gpaOf(list)
    // A zero or negative result from gpaOf shows nothing.
    if (value > 0) {
        Text("GPA %.2f".format(value), color = tokens.accent, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }
}
