/*
 * Shows the stored term start date as a tappable row. A tap opens the platform date picker set to
 * that date, and the chosen day is written back into the same MutableState as a zero-padded
 * year-month-day string.
 */
package com.fenranix.app.ui.screens.subpage

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.theme.ThemeTokens
import java.util.Calendar

@Composable
internal fun CampusTermStart(termStart: MutableState<String>, context: Context, tokens: ThemeTokens) {
    // clickable comes before padding, so the padded area is tappable too.
    Row(Modifier.fillMaxWidth().clickable { openTermStartPicker(context, termStart) }.padding(horizontal = 15.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        AppIcon("calendar", null, tokens.accent, 18); Spacer(Modifier.width(10.dp)); Text(termStart.value, color = tokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold); Spacer(Modifier.weight(1f)); Text("修改", color = tokens.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

private fun openTermStartPicker(context: Context, termStart: MutableState<String>) {
    val cal = Calendar.getInstance()
    // Falls back to today when the stored date can't be parsed
    runCatching { val parts = termStart.value.split("-").map { it.toInt() }; cal.set(parts[0], parts[1] - 1, parts[2]) }
    // The picker reports zero-based months, so m + 1 restores the stored numbering: picked month 2
    // is written as 03, the format the parser above expects.
    DatePickerDialog(context, { _, y, m, d -> termStart.value = "%04d-%02d-%02d".format(y, m + 1, d) }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
}
